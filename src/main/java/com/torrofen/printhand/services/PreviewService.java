/*
 * Builds page previews on one low-priority worker thread, either as a bitmap thumbnail or as the
 * page's Picture. getPreview and getFullSizePreview wrap the work in a PreviewServiceCommand and
 * queue it on TaskList. The worker takes one command at a time, runs it and then its ready step,
 * which hands the result to the caller's callback on that worker thread. Queueing, cancelling by
 * key, stop and checkTasks all synchronize on the TaskList monitor. maxWidth and maxHeigth should
 * be set before thumbnails are requested, since createThumb sizes its bitmap from them.
 */
package com.torrofen.printhand.services;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printservice.IPage;

import java.util.ArrayList;

public class PreviewService {
	/**
	 * The worker thread and its queue; run() replaces it with a fresh TaskList when it leaves for
	 * a reason other than interruption.
	 */
	protected TaskList taskList = new TaskList();
	/**
	 * Read when the worker exits; when true, no replacement worker is started.
	 */
	protected volatile boolean interrupted;

	/**
	 * Thumbnail bounding box in pixels; createThumb swaps the two values when the page's
	 * orientation differs from the box's.
	 */
	public int maxWidth;
	public int maxHeigth;
	
	static public final class PreviewServiceResult {
		public boolean success;
		public Exception error;
		public Bitmap data;
		public Picture dataPicture;
	}

	public static abstract class PreviewServiceCallback {
		public abstract void ready(PreviewServiceResult result);
	}

	/**
	 * One queued unit of work: run() does the work on the worker thread and ready() delivers the
	 * result, blocking picks which end of the queue it joins, and key groups commands for
	 * cancelPreview.
	 */
	protected abstract class PreviewServiceCommand {
		protected PreviewServiceResult result = new PreviewServiceResult();

		private boolean blocking;
		protected PreviewServiceCallback callback = null;
		protected Activity activity = null;

		private int key;
		
		protected abstract void run() throws Exception;
		protected abstract void ready();

		final void finish() {
			ready();
		}

		protected PreviewServiceCommand(boolean blocking, Activity activity, PreviewServiceCallback callback, int key) {
			this.blocking = blocking;
			this.activity = activity;
			this.callback = callback;
			this.key = key;
		}
	}

	protected class TaskList extends Thread {
		/**
		 * Pending commands; the worker always takes from the tail, so the tail is the next to run.
		 */
		private ArrayList<PreviewServiceCommand> task_list = Lists.newArrayList();
		/**
		 * True while a command's run and ready steps execute, both of which happen under this
		 * thread's monitor.
		 */
		public boolean taskRunned;

		TaskList() {

		}

		@Override
		public void run() {
			// Set only when wait() is interrupted, so the finally block does not start a
			// replacement worker.
			boolean exit=false;
			try {
				while (true) {
					PreviewServiceCommand task;
					synchronized(this) {
						int len = task_list.size();
						if(len == 0) {
							try {
								wait();
							} catch (InterruptedException e) {
								exit = true;
								return;
							}
						}

						// Re-read after waking because stop, checkTasks and getPreview send
						// notifyAll without always adding a task, which can leave the list empty.
						len=task_list.size();
						if(len == 0) continue;

						task = task_list.get(len-1);
						task_list.remove(len-1);
					}
					task.result.success = false;
					// Because the command runs while holding the monitor, addTask, removeTasks,
					// stop and checkTasks block until it and its callback finish.
					synchronized(this) {
						taskRunned = true;
						try {
							task.run();
							task.result.success = true;
						} catch (Exception ex) {
							task.result.error = ex;
						}
						
						// Called whether run() succeeded or threw, so the callback always sees
						// success or error set.
						task.finish();

						taskRunned = false;
						notifyAll();
					}
				}
			} finally {
				// An exception escaping the loop starts a new worker that takes over this queue.
				if(!exit && !interrupted) {
					taskList = new TaskList();
					taskList.start();
					taskList.task_list = task_list;
				}
			}
		}

		void addTask(PreviewServiceCommand task) {
			synchronized(this) {
				// Blocking tasks go to the tail and run next, newest first; others go to the head
				// and run after, oldest first, e.g. adding n1, b1, n2, b2 runs b2, b1, n1, n2.
				if(task.blocking)
					task_list.add(task);
				else
					task_list.add(0,task);
				notifyAll();
			}
		}

		
		void removeTasks(int key) {
			synchronized(this) {
				// -99999 clears every pending command regardless of key.
				if(key == -99999) {
					task_list.clear();
				} else {
					int len = task_list.size();
					// Only a run of matching keys at the tail is removed: keys [1,2,2] lose two
					// entries, but [2,1,2] lose only the last.
					while(len > 0 && task_list.get(len - 1).key == key) {
						task_list.remove(len - 1);
						len--;
					}
				}
			}
		}

	}

	public PreviewService() {
		// NORM_PRIORITY is 5, so the worker runs at priority 3.
		taskList.setPriority(Thread.NORM_PRIORITY - 2);
		taskList.start();
	}

	public void stop() {
		// Drops pending commands only; a command already running still completes and the thread
		// stays alive.
		synchronized(taskList) {
			taskList.task_list.clear();
			taskList.notifyAll();
		}
	}

	public void checkTasks() {
		synchronized(taskList) {
			// Acquiring the monitor already waits out a running command, so this loop returns once
			// no command is in progress.
			while(taskList.taskRunned) {
				try {
					taskList.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			taskList.notifyAll();
		}
	}

	public void getPreview(boolean blocking, Activity activity, final IPage page, PreviewServiceCallback callback, int key) {
		PreviewServiceCommand task = new PreviewServiceCommand(blocking, activity, callback, key) {
			Bitmap bmp = null;
			protected void run() throws Exception {
				if (page != null) {
					bmp = createThumb(page);
				}
			}

			protected void ready() {
				// With a null activity the result is discarded and the callback is not called.
				if (activity != null) {
					result.data = bmp;
					callback.ready(result);
				}
			}
		};
		synchronized(taskList) {
			if(!taskList.isInterrupted()) taskList.addTask(task);
			taskList.notifyAll();
		}
	}

	public final Bitmap createThumb(IPage page) {
		final Picture p = page.getPicture();
		int mw = maxWidth;
		int mh = maxHeigth;
		// The box is flipped when exactly one of box and picture is landscape: box 200x300 with a
		// 800x600 picture gives mw 300, mh 200.
		if ((mw > mh) ^ (p.getWidth() > p.getHeight())) {
			mw = maxHeigth;
			mh = maxWidth;
		}
		Bitmap bmp = null;
		// Up to three allocation attempts; after a second failure the external allocation count is
		// cleared, and if the third also fails bmp stays null.
		for(int i = 0; i < 3; i++) {
			try {
				Kernel.freeMem();
				bmp = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
			}
			catch(OutOfMemoryError e) {
				if( i == 1) Kernel.clearExternalBytesAllocated();
				else if(i == 2) {
					bmp = null;
				}
				continue;
			}
			break;
		}
		Canvas c = new PreviewService.PCanvas(bmp);
		// The picture is scaled to fill the whole bitmap, so its aspect ratio is kept only as far
		// as the box matches it.
		c.drawPicture(p, new Rect(0,0,mw,mh));
		return bmp;
	}

	public static class PCanvas extends Canvas {
		public PCanvas(Bitmap bmp) {
			super(bmp);
		}
	
		// draws the picture straight onto this canvas
		public void drawPicture (Picture picture) {
			picture.draw(this);
		}
	
	}
	
	public void getFullSizePreview(boolean blocking, Activity activity, final IPage page, PreviewServiceCallback callback, int key) {
		PreviewServiceCommand task = new PreviewServiceCommand(blocking, activity, callback, key) {
			Picture picture = null;
			protected void run() throws Exception {
				if (page != null) {
					// Only fetches the Picture; no bitmap is allocated for full-size previews.
					picture = page.getPicture();
				}
			}

			protected void ready() {
				if (activity != null) {
					result.dataPicture = picture;
					callback.ready(result);
				}
			}
		};
		synchronized(taskList) {
			if(!taskList.isInterrupted())  taskList.addTask(task);
			taskList.notifyAll();
		}
	}

	/**
	 * Removes pending commands with this key through TaskList.removeTasks; a command already
	 * running is not stopped.
	 */
	public void cancelPreview(int key) {
		taskList.removeTasks(key);
	}

}
