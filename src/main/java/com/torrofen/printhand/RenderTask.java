package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printhand.ui.widget.PagePreviewItem;
import com.torrofen.printservice.Page;

import app.crash.CrashReporter;

import java.lang.ref.WeakReference;

public class RenderTask implements Runnable {

    private static RenderDispatcher renderDispatcher;
    private int pageNum;
    private int viewWidth;
    private int viewHeight;
    private Page pictureSource;
    private WeakReference<PagePreviewItem> pageRef;
    public Thread worker;
    private Bitmap bitmap;

    /**
     * Подготавливает задачу к выполнению. Вызывается при каждом запуске задачи, в том числе
     * после ее возврата в пул.
     */
    public void init(RenderDispatcher renderDispatcher, PagePreviewItem page, Page pictureSource) {
        this.renderDispatcher = renderDispatcher;
        this.pageRef = new WeakReference<PagePreviewItem>(page);
        this.pictureSource = pictureSource;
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
        // Текущий поток выполнения
        worker = Thread.currentThread();
        // Проверка того, что поток не был удален еще до старта выполнения
        if (Thread.interrupted()) {
            return;
        }
        bitmap = renderDispatcher.bitmapCache.get(String.valueOf(getPageNum()));
        boolean fromCache = bitmap != null;
        try {

            // Если не из кеша, рендерим с помощью picturesource
            if (!fromCache && pictureSource != null) {
                int width;
                int height;
                Picture page = null;
                try {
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
                    renderDispatcher.postResult(this, 2);
                } else {
                    renderDispatcher.postResult(this, 1);
                }
            } else {
                // Сообщаем диспетчеру, что работа провалена
                renderDispatcher.postResult(this, 3);
            }
            worker = null;
            Thread.interrupted();
        }
    }
}
