package com.torrofen.printhand.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The preview bitmaps of the page views, by page number.
 */
public class ImageCache {

	private final BitmapCache cache;

	public ImageCache(Context context) {
		// Shares BitmapCache's limit of an eighth of memory; the keys are page numbers as text.
		cache = new BitmapCache(context);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public Bitmap getBitmapFromCache(String key) {
		return cache.get(key);
	}

	public void clearCache() {
		cache.clear();
	}
}
