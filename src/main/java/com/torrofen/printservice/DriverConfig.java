package com.torrofen.printservice;

import android.graphics.Rect;

import java.util.List;

/**
 * The options of a printer's driver for one kind of content, and the page geometry they give:
 * paper size and image area in 1/72 inch points, resolution in dots per inch.
 */
public interface DriverConfig {
	List<Option> getOptions();

	int getPaperWidth();

	int getPaperHeight();

	Rect getImageArea();

	int getHResolution();

	int getVResolution();

	/**
	 * Both aliases give dots per inch; image area points times dpi over 72 gives pixels, e.g. 612
	 * points at 300 dpi is 2550 pixels.
	 */
	default int getResolutionX() {
		return getHResolution();
	}

	default int getResolutionY() {
		return getVResolution();
	}
}
