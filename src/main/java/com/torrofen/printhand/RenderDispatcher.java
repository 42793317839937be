/*
 * Renders page previews on a fixed thread pool sized to the processor count and hands results to
 * the main thread. startRender takes a RenderTask from a reuse pool, or creates one, then
 * initializes and queues it. The worker calls postResult, which caches the bitmap under the page
 * number, sets the preview and posts a message. The main-thread handler then finishes layout and
 * returns the task to the pool. Results for a widget that now shows a different page number are
 * dropped by comparing page numbers.
 */
package com.torrofen.printhand;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printhand.ui.widget.PagePreviewItem;
import com.torrofen.printhand.util.BitmapCache;
import com.torrofen.printservice.Page;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RenderDispatcher {
    private final BlockingQueue<Runnable> workQueue;
    /**
     * Tasks enter only through recycleTask, so a task still queued or running is not in this pool.
     */
    private final BlockingQueue<RenderTask> taskPool;
    /**
     * Core and maximum size are both this count, so extra tasks wait in the unbounded workQueue
     * instead of adding threads.
     */
    private static int processorCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private final ThreadPoolExecutor executor;
    private Handler uiHandler;
    public BitmapCache bitmapCache;
    private static RenderDispatcher instance = null;

    static {
        // Built in a static initializer, so PrintHand.getContext() must already be usable when
        // this class first loads; the constructor passes it to BitmapCache.
        instance = new RenderDispatcher();
    }

    private RenderDispatcher() {
        workQueue = new LinkedBlockingQueue<Runnable>();
        taskPool = new LinkedBlockingQueue<RenderTask>();
        executor = new ThreadPoolExecutor(
                processorCount,          // initial pool size
                processorCount,          // max pool size
                5,                       // keep alive
                keepAliveUnit,
                workQueue);
        bitmapCache = new BitmapCache(PrintHand.getContext());
        // Bound to the main looper, so handleMessage runs on the UI thread whichever worker
        // posted.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Обрабатываем результат выполнения загрузки
                RenderTask task = (RenderTask) msg.obj;
                PagePreviewItem page = task.getPage();
                // страница показывает тот же номер что и в задаче?
                if (page != null && page.getPageNum() == task.getPageNum()) {
                    switch (msg.what) {
                        case RenderManager.TASK_COMPLETED: // задача выполнена
                            page.applyPendingLayout();
                            recycleTask(task);
                            break;
                        case RenderManager.TASK_FAILED: // задача провалена
                            recycleTask(task);
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            }
        };
    }

    /**
     * Запускает задачу на рендеринг изображения и вставляет полученное изображение в контейнер
     */
    public static RenderTask startRender(PagePreviewItem page, Page source) {
        // poll returns null instead of blocking when the pool is empty, and a new task is then
        // created.
        RenderTask task = instance.taskPool.poll();
        if (task == null) {
            task = new RenderTask();
        }
        task.init(instance, page, source);
        instance.executor.execute(task);
        return task;
    }

    /**
     * "Убивает" задание и стопорит выполнение соответствующего потока
     */
    public static void cancelTask(RenderTask task, int nPage) {
        // Acts only while the task still targets nPage. It interrupts the worker under the same
        // lock getWorker takes, then removes the task from the queue if it has not started.
        if (task != null && task.getPageNum() == nPage) {
            synchronized (instance) {
                Thread thread = task.getWorker();
                if (thread != null) {
                    thread.interrupt();
                }
            }
            instance.executor.remove(task);
        }
    }

    /**
     * Останавливает все задачи из пула
     */
    public static void cancelAll() {
        // Works on a snapshot of taskPool, so it reaches only tasks already returned to the pool;
        // the tasks stay in the pool after reset.
        RenderTask[] tasks = new RenderTask[instance.taskPool.size()];
        instance.taskPool.toArray(tasks);
        int count = tasks.length;
        synchronized (instance) {
            for (int i = 0; i < count; ++i) {
                Thread thread = tasks[i].worker;
                if (thread != null) {
                    thread.interrupt();
                }
                tasks[i].reset();
            }
        }
    }

    /**
     * Отобразить превью.
     */
    private void deliverPreview(RenderTask task) {
        PagePreviewItem page = task.getPage();
        // Same page-number guard as the UI handler, but it runs on whichever thread called
        // postResult.
        if (page != null && page.getPageNum() == task.getPageNum()) {
            page.setPreviewBitmap(task.getBitmap());

        }
    }

    /**
     * Очищает кеш
     */
    public static void clearCache() {
        instance.bitmapCache.clear();
    }


    /**
     * Сбрасывает состояние задачи и возвращает ее в пул.
     */
    public void recycleTask(RenderTask task) {
        task.reset();
        taskPool.offer(task);
    }

    /**
     * Передает сообщение от потока в UI.
     */
    public void postResult(RenderTask task, int what) {
        // Called from the worker thread. A fresh render is cached under the page number as a
        // string, e.g. page 3 under "3". A cache hit is not cached again and is reported to the UI
        // as TASK_COMPLETED, so layout and recycling follow the same path.
        switch (what) {
            case RenderManager.TASK_COMPLETED: // задача выполнена
                // Кладем загрузку в кеш
                bitmapCache.put(String.valueOf(task.getPageNum()), task.getBitmap());

                deliverPreview(task);
                // Управление UI идет в callback
                uiHandler.obtainMessage(what, task).sendToTarget();

                break;
            case RenderManager.TASK_FAILED: // задача провалена
                // Управление UI идет в callback
                uiHandler.obtainMessage(what, task).sendToTarget();
                break;

            case RenderManager.TASK_COMPLETED_FROM_CACHE: // изображение взято из кеша

                deliverPreview(task);

                // В UI передаем статус загрузки превьюшки
                uiHandler.obtainMessage(RenderManager.TASK_COMPLETED, task).sendToTarget();
                break;

            default:
                uiHandler.obtainMessage(what, task).sendToTarget();
        }
    }

}
