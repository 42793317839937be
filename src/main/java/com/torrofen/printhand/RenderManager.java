package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printhand.ui.widget.PageView;
import com.torrofen.printhand.util.ImageCache;
import com.torrofen.printservice.IPage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that renders page previews on a fixed pool and delivers the results on the main
 * thread.
 */
public class RenderManager {
    
    /**
     * Task finished successfully
     */
    static final int TASK_COMPLETED = 1;
    
    /**
     * Task finished from cache
     */
    static final int TASK_COMPLETED_FROM_CACHE = 2;	
    
    /**
     * Task failed
     */
    static final int TASK_FAILED     = 3;
     
    private static final int KEEP_ALIVE_TIME = 5;
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Core and maximum sizes are equal and the queue is unbounded. Extra tasks therefore wait in
     * the queue, and because core threads never time out by default the keep-alive has no effect.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    // A queue of Runnables
    private final BlockingQueue<Runnable> mRenderWorkQueue = new LinkedBlockingQueue<Runnable>();
    // A queue of recycled RenderTasks available for reuse.
    private final BlockingQueue<RenderTask> mRenderTaskQueue = new LinkedBlockingQueue<RenderTask>();
    // A managed pool of background preview threads
    private final ThreadPoolExecutor mRenderThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mRenderWorkQueue);
    public ImageCache imageCache;
    // An object that manages Messages in a Thread
    private Handler mHandler;
    /**
     * Built when the class loads, which calls PrintHand.getContext(). That context must be
     * available before RenderManager is first touched.
     */
    private static RenderManager sInstance = null;
    static {
        // Creates a single static instance of RenderManager
        sInstance = new RenderManager();
    }
    
    private RenderManager() {
    	imageCache = new ImageCache(PrintHand.getContext());
    	// Bound to the main looper, so PageView updates in handleMessage run on the UI thread.
    	mHandler = new Handler(Looper.getMainLooper()) {
            
			/*
			 * handleMessage() defines the operations to perform when
			 * the Handler receives a new Message to process.
			 */	            
			@Override
			public void handleMessage(Message inputMessage) {

				PageView pageView;
				// Gets the RenderTask from the incoming Message object.
				RenderTask renderTask = (RenderTask) inputMessage.obj;
				// Gets the PageView the task renders into.
				pageView = renderTask.getPageView();

				// If pageView still exists and still shows the same page
				if (pageView != null && pageView.getPageNum() == renderTask.getPageNum()) {
					// Reached only while the view still shows the task's page. Otherwise the task
					// is neither recycled nor returned to mRenderTaskQueue.
					switch (inputMessage.what) {
					// The rendering is done
					case TASK_COMPLETED:
						pageView.invalidatePageSurfaceView();
						recycleTask(renderTask);
						break;

						// In order to move tasks along the work queue,
						// mark the current task as complete
					case TASK_FAILED:
						recycleTask(renderTask);
						break;

						// A different state, reflect in superclass instead
					default:
						// TASK_COMPLETED_FROM_CACHE never arrives here, because handleState posts
						// it as TASK_COMPLETED.
						super.handleMessage(inputMessage);
					}
				}
			}
		};
    }

    /**
     * Returns the RenderManager object
     * @return The global RenderManager object
     */
	public static RenderManager getInstance() {
        return sInstance;
    }

    /**
     * Starts rendering the page into the PageView, reusing a recycled task when one is available
     * @param pageView The PageView that shows the page
     * @param page The page to render
     * @return The task that renders the page
     */
    public static RenderTask startRender(PageView pageView, IPage page) {
        // Reuses a recycled task when there is one; initRenderTask rebinds it to the new page and
        // view.
        RenderTask renderTask = sInstance.mRenderTaskQueue.poll();
        if (null == renderTask) {
            renderTask = new RenderTask();
        }
        renderTask.initRenderTask(sInstance, pageView, page);
        sInstance.mRenderThreadPool.execute(renderTask);
        return renderTask;
    }

    /**
     * Cancels all Threads in the ThreadPool
     */
    public static void cancelAll() {
        /*
         * Creates an array of tasks that's the same size as the task queue
         */
        RenderTask[] taskArray = new RenderTask[sInstance.mRenderTaskQueue.size()];
        // Populates the array with the task objects in the queue
        sInstance.mRenderTaskQueue.toArray(taskArray);
        // Stores the array length in order to iterate over the array
        int taskArraylen = taskArray.length;
        /*
         * Locks on the singleton to ensure that other processes aren't mutating
         * Threads, then iterates over the array of tasks and interrupts the task's
         * current Thread.
         */
        synchronized (sInstance) {
            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {
                // Gets the task's current thread
                Thread thread = taskArray[taskArrayIndex].mCurrentThread;
                // if the Thread exists, post an interrupt to it
                if (null != thread) {
                    thread.interrupt();
                }
                // These tasks came from the recycled queue and stay in it after a second recycle.
                // Tasks waiting in or run by the pool are not in that queue.
                taskArray[taskArrayIndex].recycle();
            }
        }
    }
    
    /**
     * Stops a render Thread and removes it from the threadpool
     *
     * @param renderTask The render task associated with the Thread
     * @param pageNum The pagenum associated with the Thread
     *
     */
    public static void stopRender(RenderTask renderTask, int pageNum) {
        Thread thread;
        /*
         * Before continuing, checks that the task still renders the given page
         */
        if (null != renderTask) {
        	int i = renderTask.getPageNum(); 
            // The task may have been reused for another page since the caller got it. It is only
            // stopped if it still renders pageNum.
            if (i == pageNum) {
                // Locks on this class to ensure that other processes aren't mutating Threads.
                synchronized (sInstance) {
                    // Gets the Thread that the render task is running on
                    thread = renderTask.getCurrentThread();
                    // If the Thread exists, posts an interrupt to it
                    if (null != thread)
                        thread.interrupt();
                }
                // Removes the render Runnable from the ThreadPool. This opens a Thread in the ThreadPool's work queue, allowing a task in the queue to start.
                sInstance.mRenderThreadPool.remove(renderTask);
            }
        }
    }
    
    /**
     * Recycles tasks by calling their internal recycle() method and then putting them back into the task queue
     * @param renderTask
     */
    public void recycleTask(RenderTask renderTask) {
        // Frees up memory in the task
        renderTask.recycle();
        // Puts the task object back into the queue for re-use.
        mRenderTaskQueue.offer(renderTask);
    }
    
    /**
     * This is called by the RenderTask to set the Bitmap in the appropriate PageView. 
     * @param renderTaskTask
     * @param state
     */
    public void handleState(RenderTask renderTaskTask, int state) {

		switch (state) {
			case TASK_COMPLETED :				
				// The cache key is the page number alone, so pages of different documents collide.
				// Clear the cache when the page set changes.
				imageCache.addBitmapToCache(String.valueOf(renderTaskTask.getPageNum()), renderTaskTask.getPreviewBitmap());
				// Runs on the thread that calls handleState, not on the main thread, and is
				// skipped if the view has moved to another page.
				setPreviewBitmap(renderTaskTask);
				mHandler.obtainMessage(state, renderTaskTask).sendToTarget();;
				break;
			
			case TASK_COMPLETED_FROM_CACHE :
				setPreviewBitmap(renderTaskTask);
				// A cache hit is reported as TASK_COMPLETED so the handler invalidates and
				// recycles the task the same way. The bitmap is not added to the cache again.
				mHandler.obtainMessage(TASK_COMPLETED, renderTaskTask).sendToTarget();
				break;
			
			default :				
				mHandler.obtainMessage(state, renderTaskTask).sendToTarget();
				break;
			}		
	}
    
    /**
     * If the pageView hasn't been GC'd and the pagenum still matches, set the pageView's Bitmap
     * @param renderTask
     */
    private void setPreviewBitmap(RenderTask renderTask) {
		PageView pageView = renderTask.getPageView();
		if (pageView != null && pageView.getPageNum() == renderTask.getPageNum()) {			
			Bitmap drawable = renderTask.getPreviewBitmap();
			pageView.setPreviewBitmap(drawable);
		}
	}
    
    public static void clearCache() {
    	sInstance.imageCache.clearCache();
    }
}
