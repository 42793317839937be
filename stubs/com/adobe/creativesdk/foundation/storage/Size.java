// Stand-in for the Adobe Creative SDK rendition size (width, height in pixels).
package com.adobe.creativesdk.foundation.storage;

public class Size {
	public final float width;
	public final float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
