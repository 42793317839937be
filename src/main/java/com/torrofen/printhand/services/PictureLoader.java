/*
 * Renders page pictures on a single background thread that starts when the loader is constructed.
 * requestPicture wraps a Page in a task whose work step calls getPicture and whose completion step
 * passes a PictureResult to the caller's callback. Both steps run on the worker thread, not the
 * caller's. The worker waits on its own monitor until tasks arrive, always takes the last queued
 * task, and holds that monitor while rendering, so enqueuing waits until the current picture
 * finishes.
 */
package com.torrofen.printhand.services;

import android.app.Activity;
import android.graphics.Picture;

import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printservice.Page;

import java.util.ArrayList;

public class PictureLoader {

	public static final class PictureResult {
		public boolean success;
		public Exception error;
		public Picture picture;
	}

	public static abstract class PictureCallback {
		public abstract void onLoaded(final PictureResult result);
	}

	protected volatile boolean running;
	protected PictureThread loaderThread = new PictureThread();
	public int pictureWidth;
	public int pictureHeight;

	public PictureLoader() {
		loaderThread.setPriority(Thread.NORM_PRIORITY - 2);
		loaderThread.start();
	}

	/**
	 * With append true the task goes to the end of the queue, which the worker removes next; with
	 * false it goes to the front and runs only after every other queued task. If the worker has
	 * been interrupted, the task is dropped and callback is never called.
	 */
	public void requestPicture(boolean append, final Activity activity, final Page page, final PictureCallback callback, final int page_size) {
		PictureTask task = new PictureTask(append, activity, callback, page_size) {

			Picture picture = null;

			@Override
			protected void work() {
				if (page != null) {
					picture = page.getPicture();
				}

			}

			@Override
			protected void onComplete() {
				// A null activity suppresses the callback, while a null page still reports success
				// with a null picture.
				if (activity != null) {
					result.picture = picture;
					callback.onLoaded(result);
				}
			}

		};

		synchronized (loaderThread) {
			if (!loaderThread.isInterrupted()) {
				loaderThread.enqueue(task);
			}
			loaderThread.notifyAll();
		}
	}

	protected abstract class PictureTask {
		private boolean append;

		protected Activity activity;
		protected PictureResult result = new PictureResult();
		protected PictureCallback callback;

		protected PictureTask(boolean append, Activity activity, PictureCallback callback, int index) {
			this.append = append;

			this.activity = activity;
			this.callback = callback;
		}

		protected abstract void work();

		protected abstract void onComplete();

		final void execute() {
			onComplete();
		}

	}

	protected class PictureThread extends Thread {

		private ArrayList<PictureTask> queue = ListUtils.newArrayList();

		void enqueue(PictureTask task) {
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
					PictureTask task;

					synchronized (this) {
						if (queue.size() == 0) {
							try {
								wait();
							} catch (InterruptedException e) {
								interrupted = true;
								break;
							}
						}

						if (queue.size() == 0) {
							continue;
						}

						task = queue.get(queue.size() - 1);
						queue.remove(queue.size() - 1);
					}

					task.result.success = false;

					synchronized (this) {
						try {
							task.work();
							task.result.success = true;
						} catch (Exception e) {
							task.result.error = e;
						}

						task.execute();
						this.notifyAll();
					}
				}
			} finally {
				// restart the worker with the pending queue if it died unexpectedly
				if (!interrupted && !running) {
					loaderThread = new PictureThread();
					loaderThread.start();
					loaderThread.queue = queue;
				}
			}
		}

	}

}
