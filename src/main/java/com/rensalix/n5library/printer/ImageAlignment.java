package com.rensalix.n5library.printer;

/**
 * Placement of an image narrower than the 576-dot line.
 */
public enum ImageAlignment {
	/**
	 * An image as wide as the 576-dot line prints the same in every alignment.
	 */
	IMAGE_LEFT,
	IMAGE_CENTER,
	IMAGE_RIGHT
}
