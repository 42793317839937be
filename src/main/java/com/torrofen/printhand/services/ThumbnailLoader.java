/*
 * Loads image thumbnails and downsampled bitmaps. Asynchronous requests become tasks on one
 * background LoaderThread, which takes the last queued task, runs its work step and then its
 * completion step outside any lock, and hands a LoadResult to the callback on that worker thread.
 * The synchronous loaders share one pattern: an optional bounds-only decode picks a power-of-two
 * sample size, then up to three decode attempts double that size after each OutOfMemoryError.
 * loadThumbnail tries three sources in turn and center-crops the first hit to a square of
 * thumbnailSize pixels.
 */
package com.torrofen.printhand.services;

import android.app.Activity;
import android.widget.ImageView;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import app.crash.CrashReporter;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.util.ListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ThumbnailLoader {

	public static final class LoadResult {
		public boolean success;
		public Exception error;
		public Bitmap bitmap;
	}

	public static abstract class LoadCallback {
		public abstract void onResult(LoadResult result);
	}

	/**
	 * Side length in pixels of a thumbnail: 70 density-independent units, so at density 2.0 it is
	 * 140. It is computed once, when the class loads.
	 */
	public static int thumbnailSize = (int) (70 * AppEnvironment.density);

	protected volatile boolean running;
	/**
	 * A dying worker's finally block writes this while callers on other threads read it, hence
	 * volatile.
	 */
	protected volatile LoaderThread loaderThread = new LoaderThread();

	public ThumbnailLoader() {
		loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		loaderThread.start();
	}

	/**
	 * The task is appended to the end of the queue, which the worker removes first, so the newest
	 * thumbnail request is served before older ones.
	 */
	public void requestThumbnail(final int imageId, final Activity activity, final LoadCallback callback) {
		LoadTask task = new LoadTask(true, imageId, activity, callback) {

			@Override
			protected void work() {
				// This produces the small square thumbnail.
				result.bitmap = loadThumbnail(imageId, activity);
			}

			@Override
			protected void onComplete() {
				// A null activity skips the callback, and the success and error fields of result
				// record whether work threw.
				if (activity != null) {
					callback.onResult(result);
				}
			}

		};

		loaderThread.enqueue(task);
	}

	/**
	 * Does the same thumbnail load as requestThumbnail, but the task goes to the front of the
	 * queue and so runs only after every other queued task.
	 */
	public void requestImage(final int imageId, final Activity activity, final LoadCallback callback) {
		LoadTask task = new LoadTask(false, imageId, activity, callback) {

			@Override
			protected void work() {
				result.bitmap = loadThumbnail(imageId, activity);
			}

			@Override
			protected void onComplete() {
				if (activity != null) {
					callback.onResult(result);
				}
			}

		};

		loaderThread.enqueue(task);
	}

	/** The names the print options use for the three sampled loads. */
	public Bitmap loadBitmap(long imageId, Context context, int[] size, int maxWidth, int maxHeight) {
		return loadImageSampled(imageId, context, size, maxWidth, maxHeight);
	}

	public Bitmap loadBitmap(String path, int[] size, int maxWidth, int maxHeight) {
		return loadFile(path, size, maxWidth, maxHeight);
	}

	public Bitmap loadBitmap(Uri uri, Context context, int[] size, int maxWidth, int maxHeight) {
		return loadUri(uri, context, size, maxWidth, maxHeight);
	}

	public Bitmap loadImage(long imageId, Context context) {
		// Zeros skip the bounds pass, so the first attempt decodes at full size. inSampleSize
		// starts at 0, and the first retry makes it max(0,1)*2 = 2.
		return loadImageSampled(imageId, context, null, 0, 0);
	}

	/**
	 * size, when non-null and of length 2, receives the original width and height, but only when
	 * both limits are non-zero. Returns null after an IOException or after three
	 * OutOfMemoryErrors.
	 */
	public Bitmap loadImageSampled(long imageId, Context context, int[] size, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);

		BitmapFactory.Options options = new BitmapFactory.Options();

		if (maxWidth != 0 && maxHeight != 0) {// scaling requested: read the bounds first
			try {
				options.inJustDecodeBounds = true;
				InputStream stream = context.getContentResolver().openInputStream(imageUri);

				BitmapFactory.decodeStream(stream, null, options);

				if (size != null && size.length == 2) {
					size[0] = options.outWidth;
					size[1] = options.outHeight;
				}

				options.inSampleSize = computeSampleSize(options, maxWidth, maxHeight);

				stream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		int j = 0;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		options.inDither = false;

		// Each failed attempt doubles the sample size: a computed 4 becomes 8, then 16, so the
		// third attempt decodes one sixteenth of the width.
		while (j < 3) {
			try {
				AppEnvironment.forceGarbageCollection();
				if (j > 0) {// retry at a lower resolution
					options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
				}

				InputStream stream = context.getContentResolver().openInputStream(imageUri);

				bitmap = BitmapFactory.decodeStream(stream, null, options);

				stream.close();

				// The 1 MiB probe is allocated after decoding, so an OutOfMemoryError it raises
				// lands in the catch below. That catch recycles the fresh bitmap and retries at a
				// lower resolution.
				probeMemory();
				break;
			} catch (IOException ex) {
				ex.printStackTrace();
				break;
			} catch (OutOfMemoryError ex) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				j++;
			}
		}

		return bitmap;
	}

	/**
	 * Same bounds pass and retry loop as loadImageSampled, reading any content URI through the
	 * ContentResolver.
	 */
	public Bitmap loadUri(Uri uri, Context context, int[] size, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxWidth != 0 && maxHeight != 0) {// scaling requested: read the bounds first
			try {
				options.inJustDecodeBounds = true;
				InputStream stream = context.getContentResolver().openInputStream(uri);

				BitmapFactory.decodeStream(stream, null, options);

				if (size != null && size.length == 2) {
					size[0] = options.outWidth;
					size[1] = options.outHeight;
				}

				options.inSampleSize = computeSampleSize(options, maxWidth, maxHeight);

				stream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		int j = 0;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		options.inDither = false;

		while (j < 3) {
			try {
				AppEnvironment.forceGarbageCollection();
				if (j > 0) {// retry at a lower resolution
					options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
				}

				InputStream stream = context.getContentResolver().openInputStream(uri);

				bitmap = BitmapFactory.decodeStream(stream, null, options);

				stream.close();

				probeMemory();
				break;
			} catch (IOException ex) {
				ex.printStackTrace();
				break;
			} catch (OutOfMemoryError ex) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				j++;
			}
		}

		return bitmap;
	}

	/**
	 * Same steps as loadImageSampled, opening a new FileInputStream on the path for each pass. A
	 * missing file ends in an IOException and a null result.
	 */
	public Bitmap loadFile(String path, int[] size, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;

		File file = new File(path);

		BitmapFactory.Options options = new BitmapFactory.Options();

		if (maxWidth != 0 && maxHeight != 0) {// scaling requested: read the bounds first
			try {
				options.inJustDecodeBounds = true;
				InputStream stream = new FileInputStream(file);

				BitmapFactory.decodeStream(stream, null, options);

				if (size != null && size.length == 2) {
					size[0] = options.outWidth;
					size[1] = options.outHeight;
				}

				options.inSampleSize = computeSampleSize(options, maxWidth, maxHeight);

				stream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		int j = 0;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		options.inDither = false;

		while (j < 3) {
			try {
				AppEnvironment.forceGarbageCollection();
				if (j > 0) {// retry at a lower resolution
					options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
				}

				InputStream stream = new FileInputStream(file);

				bitmap = BitmapFactory.decodeStream(stream, null, options);

				stream.close();

				probeMemory();
				break;
			} catch (IOException ex) {
				ex.printStackTrace();
				break;
			} catch (OutOfMemoryError ex) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				j++;
			}
		}

		return bitmap;
	}

	private void probeMemory() {
		final int probeSize = 512;

		Bitmap bitmap = Bitmap.createBitmap(probeSize, probeSize, Bitmap.Config.ARGB_8888);
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Doubles the sample size while both halved dimensions, divided by it, still exceed their
	 * targets, and returns 1 when the image already fits. For 4000×3000 and a 1000×1000 target the
	 * halves are 2000×1500. At 1, 2000 > 1000 and 1500 > 1000, so the size doubles; at 2, 1000 is
	 * not above 1000, so 2 is returned and the decode is 2000×1500.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {

		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > targetHeight || width > targetWidth) {

			int halfHeight = height / 2;
			int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > targetHeight && (halfWidth / inSampleSize) > targetWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;

	}

	/**
	 * Runs the whole thumbnail lookup on the calling thread, and the view's context must be an
	 * Activity.
	 */
	public void load(long imageId, ImageView view) {
		view.setImageBitmap(loadThumbnail(imageId, (Activity) view.getContext()));
	}

	/**
	 * Tries the stored micro thumbnail first, then a row from the thumbnails table, then a
	 * full-resolution decode of the image itself. It returns the first candidate that scales to a
	 * thumbnailSize square, or null if none does.
	 */
	public Bitmap loadThumbnail(long imageId, Activity activity) {
		// try to retrieve prebaked thumbnail
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			if (bitmap != null) {
				Bitmap scaled = ThumbnailLoader.scaleBitmap(bitmap, thumbnailSize, true);
				if (scaled != null) {
					return scaled;
				}
			}

		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError here is reported, and the thumbnails table lookup is tried next.
			if (bitmap != null)
				bitmap.recycle();
			bitmap = null;
			CrashReporter.reportException(e);
		}

		String[] proj = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID };
		// Rows of this image with kind MINI_KIND or 101 match; only the first row is used.
		Cursor thumbs = activity.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId + " AND (" + MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND + " OR " + MediaStore.Images.Thumbnails.KIND + "=101)", null, MediaStore.Images.Thumbnails.IMAGE_ID + " ASC");
		if (thumbs != null) {
			int idIndex = thumbs.getColumnIndex(MediaStore.Images.Thumbnails._ID);
			// If this row cannot be decoded or scaled, the cursor is closed below and the full
			// image is decoded instead.
			if (thumbs.moveToFirst()) {
				try {
					int thumbId = thumbs.getInt(idIndex);
					// The thumbnail row id is looked up under the thumbnails content URI.
					bitmap = loadUri(Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + thumbId), activity, null, 0, 0);
					if (bitmap != null) {
						Bitmap thumb = ThumbnailLoader.scaleBitmap(bitmap, thumbnailSize, true);
						if (thumb != null) {
							thumbs.close();
							return thumb;
						}
					}
				} catch (OutOfMemoryError e) {
					if (bitmap != null)
						bitmap.recycle();
					CrashReporter.reportException(e);
				}
			}
			if (thumbs != null)
				thumbs.close();
		}

		// As a last resort the full image is decoded at full resolution, with the OutOfMemoryError
		// retries, and then cropped and scaled.
		Bitmap miniThumb = loadImageSampled(imageId, activity, null, 0, 0);
		if (miniThumb != null) {
			miniThumb = ThumbnailLoader.scaleBitmap(miniThumb, thumbnailSize, true);
			if (miniThumb != null) {
				return miniThumb;
			}
		}

		return null;
	}

	/**
	 * Returns null for a null source or a zero size. With crop the result is a size×size center
	 * square; without it the longest side shrinks to size, keeping the aspect ratio, and an image
	 * already that small is returned unchanged. Whenever a new bitmap is made, source is recycled,
	 * so callers must use only the return value.
	 */
	public static Bitmap scaleBitmap(Bitmap source, int size, boolean crop) {
		if (source == null || size == 0)
			return null;

		Bitmap result = null;
		int width = source.getWidth();
		int height = source.getHeight();
		if (crop) {
			if (width == size && height == size) {
				return source;
			}

			int j = 0;
			while (j < 2) {
				try {
					if (width != height) {
						int min = Math.min(width, height);
						// Center crop: for 300×200 the square side is 200 and the offsets are (50,
						// 0). Reassigning source and the sizes means a retry after an
						// OutOfMemoryError goes straight to scaling.
						result = Bitmap.createBitmap(source, (width - min) / 2, (height - min) / 2, min, min);
						source.recycle();
						source = result;
						width = height = min;
					}

					result = Bitmap.createScaledBitmap(source, size, size, true);
					source.recycle();
					return result;
				} catch (OutOfMemoryError e) {
					if (result != null && result != source)
						result.recycle();
					result = null;
					// The first OutOfMemoryError triggers a collection and one more try; the
					// second recycles the source, reports the error and returns null.
					if (j == 0) {
						AppEnvironment.forceGarbageCollection();
						j++;
						continue;
					}
					if (source != null) {
						source.recycle();
						source = null;
					}

					CrashReporter.reportException(e);
					return null;
				}
			}

		}

		else {
			int max = Math.max(width, height);
			if (max <= size) {
				return source;
			}

			float scale = (float) size / max;
			// For 1000×500 and size 140 the scale is 0.14, giving 140×70. The added 0.01 stops a
			// product that lands a hair below a whole number from truncating one pixel short.
			int w = (int) (width * scale + 0.01f);
			int h = (int) (height * scale + 0.01f);

			int j = 0;
			while (j < 2) {
				try {
					result = Bitmap.createScaledBitmap(source, w, h, true);
					source.recycle();
					return result;
				} catch (OutOfMemoryError e) {
					if (j == 0) {
						AppEnvironment.forceGarbageCollection();
						j++;
						continue;
					}
					if (source != null) {
						source.recycle();
						source = null;
					}

					CrashReporter.reportException(e);
					return null;
				}
			}
		}

		return null;
	}

	protected abstract class LoadTask {
		/**
		 * True adds the task at the end of the queue, which the worker serves first; false adds it
		 * at the front.
		 */
		private boolean append;

		protected int imageId;
		protected Activity activity;
		protected LoadResult result = new LoadResult();
		protected LoadCallback callback;

		protected LoadTask(boolean append, int imageId, Activity activity, LoadCallback callback) {
			this.append = append;

			this.imageId = imageId;
			this.activity = activity;
			this.callback = callback;
		}

		protected abstract void work();

		protected abstract void onComplete();

		final void execute() {
			onComplete();
		}

	}

	protected class LoaderThread extends Thread {

		/**
		 * Guarded by this thread's monitor: enqueue adds tasks, and only the synchronized block in
		 * run removes them.
		 */
		private ArrayList<LoadTask> queue = ListUtils.newArrayList();

		void enqueue(LoadTask task) {
			synchronized (this) {
				if (task.append) {
					queue.add(task);
				} else {
					queue.add(0, task);
				}

				this.notifyAll();
			}
		}

		@Override
		public void run() {
			boolean interrupted = false;
			try {
				while (true) {
					LoadTask task;

					synchronized (this) {
						if (queue.size() == 0) {
							try {
								wait();
							} catch (InterruptedException e) {
								// An interrupt while idle stops this worker and, by setting
								// interrupted, keeps the finally block from starting another.
								interrupted = true;
								break;
							}
						}

						// Checked again after waking, since a notify can arrive while nothing is
						// queued.
						if (queue.size() == 0) {
							continue;
						}

						task = queue.get(queue.size() - 1);
						queue.remove(queue.size() - 1);
					}

					task.result.success = false;

					// Unlike the PictureLoader worker, work and the callback run outside the lock,
					// so enqueue never waits for a decode.
					try {
						task.work();
						task.result.success = true;
					} catch (Exception e) {
						task.result.error = e;
					}

					task.execute();
				}
			} finally {
				// restart the worker with the pending queue if it died unexpectedly
				if (!interrupted && !running) {
					loaderThread = new LoaderThread();
					loaderThread.start();
					loaderThread.queue = queue;
				}
			}
		}

	}

}
