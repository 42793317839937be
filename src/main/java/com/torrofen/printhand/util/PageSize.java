/*
 * Page dimensions; landscape only when width strictly exceeds height, so squares count as
 * portrait.
 */
package com.torrofen.printhand.util;

public class PageSize {
	public final int width;
	public final int height;
	public final boolean landscape;

	public PageSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.landscape = width > height;
	}
}
