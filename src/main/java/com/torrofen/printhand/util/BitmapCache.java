package com.torrofen.printhand.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The rendered preview pages, by page number, within an eighth of the memory the app may use;
 * the least recently used pages go first.
 */
public class BitmapCache {

	private final LruCache<String, Bitmap> cache;

	public BitmapCache(Context context) {
		// Sizes are counted in KB. Example: 64 MB of maximum memory gives 65536 KB and a cache of
		// 8192 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		cache = new LruCache<String, Bitmap>(Math.max(1, maxKb / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// At least 1, so even a tiny bitmap counts against the limit.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/** The gallery's thumbnails, by image id (ImageAdapter). */
	public BitmapCache() {
		this(null);
	}

	public Bitmap get(long key) {
		return get(String.valueOf(key));
	}

	public void put(long key, Bitmap bitmap) {
		put(String.valueOf(key), bitmap);
	}

	public void remove(long key) {
		remove(String.valueOf(key));
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		// Null keys or bitmaps are ignored rather than passed to LruCache, which rejects nulls.
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public void remove(String key) {
		cache.remove(key);
	}

	public void clear() {
		cache.evictAll();
	}
}
