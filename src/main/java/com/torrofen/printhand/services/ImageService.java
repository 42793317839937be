package com.torrofen.printhand.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torrofen.printhand.AppEnvironment;

/**
 * Loads the images to print, sampled down to about the size asked for; size, when given with
 * length 2, receives the original dimensions. The decoding is ThumbnailLoader's.
 */
public class ImageService {

	/**
	 * The environment is asked on every call, so the loader in place at that moment does the
	 * decoding.
	 */
	private ThumbnailLoader loader() {
		return AppEnvironment.getSecondaryService();
	}

	/** An image of the media store, by its id. */
	public Bitmap getImage(long imageId, Context context, int[] size, int maxWidth, int maxHeight) {
		return loader().loadImageSampled(imageId, context, size, maxWidth, maxHeight);
	}

	/** An image file. */
	public Bitmap getImage(String path, int[] size, int maxWidth, int maxHeight) {
		return loader().loadFile(path, size, maxWidth, maxHeight);
	}

	/** An image a content, file or data uri points at. */
	public Bitmap getImage(Uri uri, Context context, int[] size, int maxWidth, int maxHeight) {
		return loader().loadUri(uri, context, size, maxWidth, maxHeight);
	}
}
