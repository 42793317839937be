package com.torrofen.printservice;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

/**
 * One page of a job. Drivers read it strip by strip with getBitmap(Rect), in device pixels of the
 * whole sheet, and release it when the page is sent.
 */
public interface Page extends IPage {
	Bitmap getBitmap(Rect rect);

	@Override
	default Bitmap getBitmapFragment(Rect bitmapRect) {
		return getBitmap(bitmapRect);
	}

	@Override
	default Picture getPicture() {
		// null by default; callers must check for it.
		return null;
	}

	default Bitmap getImage() {
		return null;
	}

	default void render() {
	}

	default void release() {
	}

	/**
	 * Forwards to release, which does nothing unless overridden.
	 */
	default void recycle() {
		release();
	}
}
