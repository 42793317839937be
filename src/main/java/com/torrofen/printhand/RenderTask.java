package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printhand.ui.widget.PagePreviewItem;
import com.torrofen.printhand.ui.widget.PageView;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.Page;

import app.crash.CrashReporter;

import java.lang.ref.WeakReference;

/**
 * Runnable with two paths. initRenderTask sets up rendering for RenderManager and a PageView. init
 * sets up RenderDispatcher and a PagePreviewItem. run picks the path by whether renderManager is
 * set.
 */
public class RenderTask implements Runnable {

    /**
     * Static, so every task shares the value assigned by the latest init.
     */
    private static RenderDispatcher renderDispatcher;
    private int pageNum;
    private int viewWidth;
    private int viewHeight;
    private Page pictureSource;
    /**
     * Weak, so a queued task does not keep a widget alive; the widget may be gone by delivery
     * time.
     */
    private WeakReference<PagePreviewItem> pageRef;
    public Thread worker;
    private Bitmap bitmap;

    // The preview of the other page view (PageView with RenderManager): the same work for an IPage.
    private RenderManager renderManager;
    private WeakReference<PageView> pageViewRef;
    private IPage previewSource;
    public Thread mCurrentThread;

    /**
     * Prepares the task to render an IPage into a PageView for RenderManager; called on every start,
     * also after the task came back from the pool.
     */
    public void initRenderTask(RenderManager renderManager, PageView pageView, IPage page) {
        this.renderManager = renderManager;
        this.pageViewRef = new WeakReference<PageView>(pageView);
        this.previewSource = page;
        // Page number and size are captured now; later changes to the view are not seen by this
        // run.
        this.pageNum = pageView.getPageNum();
        this.viewWidth = pageView.getViewWidth();
        this.viewHeight = pageView.getViewHeight();
    }

    public PageView getPageView() {
        return (pageViewRef != null) ? pageViewRef.get() : null;
    }

    public Bitmap getPreviewBitmap() {
        return bitmap;
    }

    public Thread getCurrentThread() {
        synchronized (renderManager) {
            return mCurrentThread;
        }
    }

    /** Drops the references the RenderManager task borrowed. */
    public void recycle() {
        if (pageViewRef != null) {
            pageViewRef.clear();
            pageViewRef = null;
        }
        previewSource = null;
        bitmap = null;
    }

    /** Plays the IPage's picture into a bitmap of the page view's size and tells RenderManager. */
    private void renderPreview() {
        // Set before the interrupt check so the thread can be interrupted from the start.
        mCurrentThread = Thread.currentThread();
        bitmap = null;
        try {
            if (Thread.interrupted()) {
                return;
            }
            Picture picture = previewSource != null ? previewSource.getPicture() : null;
            if (picture != null && viewWidth > 0 && viewHeight > 0) {
                // Swaps the target size when the view and the picture have different orientations.
                // A 300x400 view with an 800x600 picture gives a 400x300 bitmap. A square view
                // counts as portrait.
                boolean swap = (viewWidth > viewHeight) ^ (picture.getWidth() > picture.getHeight());
                int width = swap ? viewHeight : viewWidth;
                int height = swap ? viewWidth : viewHeight;
                // ARGB_8888 takes 4 bytes per pixel, so 400x300 needs 480,000 bytes.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawPicture(picture, new Rect(0, 0, width, height));
            }
        } catch (Exception e) {
            CrashReporter.reportException(e);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            AppEnvironment.forceGarbageCollection();
            bitmap = null;
        } finally {
            // Always reports, including after an early interrupt, which counts as a failure
            // because bitmap is null.
            renderManager.handleState(this, bitmap != null ? RenderManager.TASK_COMPLETED : RenderManager.TASK_FAILED);
            mCurrentThread = null;
            // Clears the interrupt flag so the pooled thread does not carry it into its next task.
            Thread.interrupted();
        }
    }

    /**
     * Подготавливает задачу к выполнению. Вызывается при каждом запуске задачи, в том числе
     * после ее возврата в пул.
     */
    public void init(RenderDispatcher renderDispatcher, PagePreviewItem page, Page pictureSource) {
        this.renderDispatcher = renderDispatcher;
        this.pageRef = new WeakReference<PagePreviewItem>(page);
        this.pictureSource = pictureSource;
        // cancelTask and the UI handler compare the widget's page against this value.
        this.pageNum = page.getPageNum();
        this.viewWidth = page.getViewWidth();
        this.viewHeight = page.getViewHeight();
    }

    /**
     * Возвращает поток, выполняющий задачу.
     */
    public Thread getWorker() {
        synchronized (renderDispatcher) {
            return worker;
        }
    }


    /**
     * Получить номер страницы
     */
    public int getPageNum() {
        return pageNum;
    }

    /**
     * Получить виджет страницы
     */
    public PagePreviewItem getPage() {
        return (pageRef != null) ? pageRef.get() : null;
    }

    /**
     * Получить Bitmap для указанного PageNum
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Освободить выданные взаймы ссылки.
     */
    public void reset() {

        if (pageRef != null) {
            pageRef.clear();
            pageRef = null;
        }
        pictureSource = null;
        bitmap = null;
    }


    /**
     * Читаем и рендерим изображение в отдельном потоке.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (renderManager != null) {
            renderPreview();
            return;
        }
        // Текущий поток выполнения
        worker = Thread.currentThread();
        // Проверка того, что поток не был удален еще до старта выполнения
        if (Thread.interrupted()) {
            // Returns before the try, so no result is posted for this run.
            return;
        }
        // On a cache hit, rendering is skipped entirely.
        bitmap = renderDispatcher.bitmapCache.get(String.valueOf(getPageNum()));
        boolean fromCache = bitmap != null;
        try {

            // Если не из кеша, рендерим с помощью picturesource
            if (!fromCache && pictureSource != null) {
                int width;
                int height;
                Picture page = null;
                try {
                    // If getPicture fails, the error is reported and the run posts TASK_FAILED.
                    page = pictureSource.getPicture();
                } catch (Exception e) {
                    CrashReporter.reportException(e);
                    e.printStackTrace();
                }
                if (page != null) {
                    // Регулируем исходный размер изображения
                    // с учетом ориентации. Размеры изображения
                    // и виджета должны совпадать.

                    // Возможно, потребуется размеры перепутать местами.
                    boolean swap = (viewWidth > viewHeight) ^ (page.getWidth() > page.getHeight());
                    if (swap) {
                        width = viewHeight;
                        height = viewWidth;
                    } else {
                        width = viewWidth;
                        height = viewHeight;
                    }

                    // Up to 3 allocation attempts, with a forced GC after each OutOfMemoryError.
                    // An interrupt stops the retries.
                    for (int i = 0; i < 3; i++) {
                        // Защита от удаления текущей задачи
                        if (Thread.interrupted()) {
                            break;
                        }
                        try {
                            bitmap = Bitmap.createBitmap(
                                    width,
                                    height,
                                    Bitmap.Config.ARGB_8888);
                            break;
                        } catch (OutOfMemoryError e) {
                            AppEnvironment.forceGarbageCollection();
                            if (i == 2) {
                                bitmap = null;
                            }
                        }
                    }
                    if (bitmap != null) {
                        // drawPicture scales the picture to fill the whole rect.
                        new Canvas(bitmap).drawPicture(
                                page,
                                new Rect(0, 0, width, height));
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.reportException(e);
            e.printStackTrace();
        } finally {
            // Сообщаем диспетчеру, что работа сделана
            if (bitmap != null) {
                if (fromCache) {
                    renderDispatcher.postResult(this, RenderManager.TASK_COMPLETED_FROM_CACHE);
                } else {
                    renderDispatcher.postResult(this, RenderManager.TASK_COMPLETED);
                }
            } else {
                // Сообщаем диспетчеру, что работа провалена
                renderDispatcher.postResult(this, RenderManager.TASK_FAILED);
            }
            worker = null;
            Thread.interrupted();
        }
    }
}
