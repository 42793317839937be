/*
 * Opens a document for printing through a native renderer that ships as a downloadable library
 * pack, then supplies its pages as scaled pictures or as printer-resolution bitmap bands. open()
 * queues stages on the shared executor, each replacing the worker field before handing on.
 * LibraryCheckThread decides whether the render library and extra fonts are usable,
 * LibraryInstallThread fetches missing packs through downloadLibraryPack and extractLibraryZip,
 * and RendererLoadThread loads the native code, sizes a memory budget and opens the file. Success
 * is reported later by renderListener once the renderer signals completion; any stage can report
 * failure through serviceCallback. The volatile renderer is shared by all threads and is also the
 * lock around every call that changes its display dpi and reads its size.
 */
package com.torrofen.printhand.image;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import app.common.StorageUtils;
import app.common.net.HttpRequest;
import app.crash.CrashReporter;

import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.DrawPaint;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.system_private_api.SystemPrivateApiAccessor;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Printer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibraryPackService extends PrintOptions {
    /**
     * Base URLs for pack downloads, tried in array order; downloadLibraryPack appends the zip file
     * name to each.
     */
    public static final String[] LIBPACK_URLS;
    /**
     * Static, so the native library is loaded with System.load at most once per process, whichever
     * instance gets there first.
     */
    private static boolean libraryLoaded;
    /**
     * Set by open() and called from the listener and from every worker stage, so it must be set
     * before any stage runs.
     */
    ServiceCallback serviceCallback;
    /**
     * The stage currently queued; each stage assigns its successor here before handing it to the
     * executor.
     */
    private Thread worker;
    private String filePath;
    /**
     * Created in open() or RendererLoadThread, read by the page methods and nulled by
     * closeDocument on another thread, hence volatile; its monitor also serializes the
     * setDisplayDpi and getPageImageSize pairs.
     */
    private volatile K2Render renderer;
    /**
     * Default shared preferences, where extractLibraryZip stores each installed pack's version
     * under the pack name; the has* checks read it back.
     */
    private SharedPreferences preferences;

    /**
     * Outcome of open(): onSuccess comes only from renderListener after the renderer reports
     * completion, onError from any stage or from the listener.
     */
    public interface ServiceCallback {
        void onSuccess();

        void onError(Result result);
    }

    /**
     * Installs whichever packs the check found missing, render library first, then fonts. onDone
     * runs only if every requested install returned normally.
     */
    class LibraryInstallThread extends Thread {
        private boolean installRenderLib;
        private boolean installFonts;
        LibraryPackService.DoneCallback onDone;

        public LibraryInstallThread(boolean renderLibMissing, boolean fontsMissing, LibraryPackService.DoneCallback done) {
            this.installRenderLib = renderLibMissing;
            this.installFonts = fontsMissing;
            this.onDone = done;
        }

        @Override
        public void run() {
            try {
                if (this.installRenderLib) {
                    // The third field of the info string names the file to mark executable after
                    // extraction; true adds the library-pack suffix to the zip name.
                    LibraryPackService.this.downloadLibraryPack("lib_k2render|1.25|libk2renderJNI.so", true, false);
                }
                if (this.installFonts) {
                    // No third field, so nothing is marked executable, and false means the zip
                    // name carries no suffix.
                    LibraryPackService.this.downloadLibraryPack("lib_extra_fonts|1.0.1", false, false);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                Result result = Result.RENDERING_ERROR;
                ResultType type = ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
                // The exception's message becomes the error text seen by the service callback, and
                // onDone is skipped so the check stage is not re-run.
                type.setMessage(e2.getMessage());
                result.setType(type);
                LibraryPackService.this.serviceCallback.onError(result);
                PrintHand.errorLogger.log(e2);
                return;
            }
            this.onDone.onDone();
        }
    }

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * The scale option is added before loadOptions runs.
     */
    public LibraryPackService(String documentPath, Context context) {
        super(documentPath, context);
        ContextType contextType = ContextType.FILES;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.options.add(PrintOptions.scaleOption);
        loadOptions();
    }

    /**
     * Receives the renderer's progress and password requests after openFile. Progress is forwarded
     * to the client first, then a nonzero error is reported as ERROR_INTERNAL with the numeric
     * code; on completion the page count is read and, when a printer is selected, page 1 is
     * measured at 100 dpi and 100% so applyPaperRoll can size a roll from it.
     */
    private K2Render.ProgressListener renderListener = new K2Render.ProgressListener() {
        @Override
        public void onProgress(int current, boolean completed, int error) {
            try {
                // The completed flag is passed on as 1 or 0.
                LibraryPackService.printCallback.onFileOpen(current, completed ? 1 : 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Checked after forwarding progress, so the client sees the call even when it carries
            // an error; the return keeps onSuccess from also firing.
            if (error != 0) {
                Result result = Result.RENDERING_ERROR;
                ResultType type = ResultType.ERROR_INTERNAL;
                type.setMessage(String.valueOf(error));
                result.setType(type);
                LibraryPackService.this.serviceCallback.onError(result);
                return;
            }
            if (completed) {
                LibraryPackService libraryPackService = LibraryPackService.this;
                // The page count is only read once the renderer says loading completed.
                libraryPackService.pageCount = libraryPackService.renderer.getPageCount();
                Printer printer = PrintHand.printerManager.getCurrentPrinter();
                if (printer != null) {
                    try {
                        LibraryPackService.this.renderer.setDisplayDpi(100);
                        // Fills renderer.width and height, which applyPaperRoll passes to the
                        // driver as the roll size.
                        LibraryPackService.this.renderer.getPageImageSize(1, 100);
                        LibraryPackService.this.applyPaperRoll(printer, printer.getDriver().getImageArea(), 100);
                    } catch (Exception ex) {
                        CrashReporter.reportException(ex);
                        ex.printStackTrace();
                    }
                }
                // Reached even when the paper-roll adjustment threw, because those exceptions are
                // caught and only reported to the crash reporter.
                LibraryPackService.this.serviceCallback.onSuccess();
            }
        }

        @Override
        public void onPasswordRequired() {
            try {
                String password = LibraryPackService.printCallback.onPasswordRequired();
                if (password != null) {
                    int err = LibraryPackService.this.renderer.setPassword(password);
                    if (err != 0) {
                        Result result;
                        ResultType type;
                        // 8192 is the renderer's wrong password code
                        if (err == 8192) {
                            result = Result.RENDERING_ERROR;
                            type = ResultType.ERROR_PASSWORD;
                            type.setMessage("wrong password");
                        } else {
                            result = Result.RENDERING_ERROR;
                            type = ResultType.ERROR_INTERNAL;
                            type.setMessage(String.valueOf(err));
                        }
                        result.setType(type);
                        LibraryPackService.this.serviceCallback.onError(result);
                    }
                } else {
                    Result result = Result.RENDERING_ERROR;
                    ResultType type = ResultType.ERROR_PASSWORD;
                    type.setMessage("password cannot be null");
                    result.setType(type);
                    LibraryPackService.this.serviceCallback.onError(result);
                }
            } catch (RemoteException ex) {
                // A failed remote call is only printed, so nothing reaches serviceCallback on this
                // path.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Lets LibraryInstallThread hand control back to the check stage after both installs succeed.
     */
    public interface DoneCallback {
        void onDone();
    }

    static {
        String[] urls = new String[2];
        urls[0] = "https://libpacks-primary.example/android/libpacks/";
        urls[1] = "https://libpacks-mirror.example/android/libpacks/";
        LIBPACK_URLS = urls;
    }

    /**
     * Writes the fonts version into a .ver file in the external fonts directory after the font
     * pack is extracted; hasExtraFonts itself checks the preference, not this file.
     */
    private void writeFontsVersion() throws FileNotFoundException {
        File versionFile = new File(StorageUtils.getExternalFilesSubdir(PrintHand.getContext(), "lib_extra_fonts"), ".ver");
        PrintWriter out = new PrintWriter(versionFile);
        out.print("1.0.1");
        out.flush();
        out.close();
    }

    /**
     * Fonts count as installed only when the stored preference equals the version
     * LibraryInstallThread installs and the external fonts directory exists and holds at least one
     * file.
     */
    private boolean hasExtraFonts() {
        if (!"1.0.1".equals(this.preferences.getString("lib_extra_fonts", ""))) {
            return false;
        }
        File fontsDir = StorageUtils.getExternalFilesSubdir(PrintHand.getContext(), "lib_extra_fonts");
        if (!fontsDir.exists() || fontsDir.listFiles().length == 0) {
            return false;
        }
        return true;
    }

    /**
     * The stored version must equal the version requested in LibraryInstallThread; otherwise this
     * stays false and every open asks to install again. The library file itself must also exist in
     * internal storage.
     */
    private boolean hasRenderLib() {
        if (!"1.25".equals(this.preferences.getString("lib_k2render", ""))) {
            return false;
        }
        File dir = StorageUtils.getFilesSubdir(PrintHand.getContext(), "lib_k2render");
        return new File(dir, "libk2renderJNI.so").exists();
    }

    /**
     * Lists every file in the external render-library directory followed by every file in the
     * external fonts directory, then moves DroidSansFull.ttf to the front. Example: render files
     * [a.ttf, DroidSansFull.ttf, b.ttf] and fonts [c.ttf] give [DroidSansFull.ttf, a.ttf, b.ttf,
     * c.ttf] after swapping positions 0 and 1.
     */
    private String[] collectFontPaths() {
        File renderDir = StorageUtils.getExternalFilesSubdir(PrintHand.getContext(), "lib_k2render");
        File fontsDir = StorageUtils.getExternalFilesSubdir(PrintHand.getContext(), "lib_extra_fonts");
        File[] renderFiles = renderDir.listFiles();
        // The fonts directory is optional, so a missing one contributes no entries.
        File[] fontFiles = fontsDir.exists() ? fontsDir.listFiles() : null;
        int renderLen = renderFiles.length;
        int total = renderLen + (fontFiles != null ? fontFiles.length : 0);
        int defaultFontIndex = 0;
        String[] fontPaths = new String[total];
        for (int i = 0; i < fontPaths.length; i++) {
            if (i < renderLen) {
                if ("DroidSansFull.ttf".equals(renderFiles[i].getName())) {
                    defaultFontIndex = i;
                }
                fontPaths[i] = renderFiles[i].getAbsolutePath();
            } else {
                fontPaths[i] = fontFiles[i - renderLen].getAbsolutePath();
            }
        }
        // the default font has to come first
        if (defaultFontIndex != 0) {
            String temp = fontPaths[0];
            fontPaths[0] = fontPaths[defaultFontIndex];
            fontPaths[defaultFontIndex] = temp;
        }
        return fontPaths;
    }

    public String getUserAgent() {
        // The prefix depends on the build variant and the app version name is appended; every
        // download request sends this value.
        return CampaignUtils.isHmBuild() ? "HM4Android " + AppUtils.getAppVersionName(this.context) : CampaignUtils.isH2pBuild() ? "H2P4Android " + AppUtils.getAppVersionName(this.context) : "PH4Android IntentAPI " + AppUtils.getAppVersionName(this.context);
    }

    @Override
    public void closeDocument() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (LibraryPackService.this.renderer != null) {
                    synchronized (LibraryPackService.this.renderer) {
                        if (LibraryPackService.this.renderer.initialized) {
                            LibraryPackService.this.renderer.closeFile();
                            LibraryPackService.this.renderer.deleteViewer();
                        }
                    }
                }
                LibraryPackService.this.renderer = null;
            }
        }).start();
    }

    /**
     * Stores the callback and file path, creates the renderer if there is none, and queues the
     * library check. The check's ready callback queues RendererLoadThread, so loading never starts
     * before the libraries are confirmed.
     */
    public void open(Uri uri, IPrintCallback callback, LibraryPackService.ServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
        this.filePath = uri.getPath();
        if (this.renderer == null) {
            this.renderer = new K2Render(this.renderListener);
        }
        this.worker = new LibraryCheckThread(new ReadyCallback() {
            @Override
            public void onReady() {
                LibraryPackService.this.worker = new RendererLoadThread();
                // The Thread objects are passed to the executor as Runnables, so their run methods
                // execute on the executor's threads.
                executor.execute(LibraryPackService.this.worker);
            }
        });
        executor.execute(this.worker);
    }

    /**
     * Decides the next step from three facts: render library present, fonts present, and whether
     * the client agreed to install. Missing library without agreement reports
     * ERROR_LIBRARY_PACK_NOT_INSTALLED. Without agreement but with the library, loading continues
     * even if fonts are missing. With agreement and something missing, only the missing packs are
     * installed and the check runs again. Example: library present, fonts missing, agreed leads to
     * a fonts-only install, then a second check that finds both and calls onReady.
     */
    private class LibraryCheckThread extends Thread {
        LibraryPackService.ReadyCallback next;

        public LibraryCheckThread(LibraryPackService.ReadyCallback callback) {
            this.next = callback;
        }

        @Override
        public void run() {
            boolean hasRenderLib = LibraryPackService.this.hasRenderLib();
            boolean hasFonts = LibraryPackService.this.hasExtraFonts();
            boolean agreed = false;
            try {
                // A remote failure leaves agreed false, which is treated like a refusal.
                agreed = LibraryPackService.printCallback.onRenderLibraryCheck(hasRenderLib, hasFonts);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            if (!hasRenderLib && !agreed) {
                Result result = Result.RENDERING_ERROR;
                ResultType type = ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED;
                type.setMessage("rendering library is required to render document");
                result.setType(type);
                LibraryPackService.this.serviceCallback.onError(result);
            } else if (!agreed || (hasRenderLib && hasFonts)) {
                this.next.onReady();
            } else {
                LibraryPackService libraryPackService = LibraryPackService.this;
                libraryPackService.worker = libraryPackService.new LibraryInstallThread(!hasRenderLib, !hasFonts, new DoneCallback() {
                    @Override
                    public void onDone() {
                        // The re-check re-reads preferences and files and asks the client again;
                        // it keeps the same ready callback so loading still follows.
                        LibraryCheckThread now = LibraryCheckThread.this;
                        LibraryPackService.this.worker = new LibraryCheckThread(now.next);
                        executor.execute(LibraryPackService.this.worker);
                    }
                });
                executor.execute(LibraryPackService.this.worker);
            }
        }
    }

    @Override
    protected Page createPageSource(final int pageIndex, final int pageWidth, final int pageHeight, final int realDpiX, final int realDpiY) {
        return new Page() {
            @Override
            public Picture getPicture() {
                boolean isDocPortrait;
                int dpi = 600;
                Printer printer = PrintHand.printerManager.getCurrentPrinter();
                Rect currentImageArea = new Rect();
                if (printer != null) {
                    try {
                        currentImageArea = printer.getDriver().getImageArea();
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                        e.printStackTrace();
                    }
                }
                RectF area = new RectF();
                try {
                    // The renderer numbers pages from 1 while pageIndex starts at 0.
                    LibraryPackService.this.renderer.getPageImageSize(pageIndex + 1, 100);
                    isDocPortrait = LibraryPackService.this.renderer.width < LibraryPackService.this.renderer.height;
                } catch (Exception ex) {
                    CrashReporter.reportException(ex);
                    ex.printStackTrace();
                    return null;
                }
                if (isDocPortrait) {
                    area.set(0.0f, 0.0f, (float) pageWidth, (float) pageHeight);
                } else {
                    area.set(0.0f, 0.0f, (float) pageHeight, (float) pageWidth);
                }
                for (PrintOption option : LibraryPackService.this.options) {
                    // Only a scale option with value 1 replaces the full-page area, and only when
                    // the printer returned a non-empty image area.
                    if (option.getId().equals("scale") && option.getValue() == 1 && !currentImageArea.isEmpty()) {
                        if (isDocPortrait) {
                            int i = pageHeight;
                            // The vertical edges are mirrored against the page height: with a page
                            // height of 792, top 10 and bottom 770 give an area from 22 to 782.
                            area.set(currentImageArea.left, (float) (i - currentImageArea.bottom), currentImageArea.right, (float) (i - currentImageArea.top));
                        } else {
                            // For landscape documents the image area's x and y extents are
                            // swapped.
                            area.set(currentImageArea.top, currentImageArea.left, currentImageArea.bottom, currentImageArea.right);
                        }
                    }
                }
                Picture picture = null;
                while (picture == null && dpi >= 100) {
                    try {
                        // Memory is reclaimed before each attempt, because a retry follows an
                        // OutOfMemoryError.
                        AppEnvironment.forceGarbageCollection();
                        // The dpi change and the size query it affects must happen together, so no
                        // other thread can change the dpi in between.
                        synchronized (LibraryPackService.this.renderer) {
                            LibraryPackService.this.renderer.setDisplayDpi(dpi);
                            LibraryPackService.this.renderer.getPageImageSize(pageIndex + 1, 100);
                            picture = new PageDrawable(pageIndex + 1, LibraryPackService.this.renderer.width, LibraryPackService.this.renderer.height, dpi, pageWidth, pageHeight, area);
                        }
                    } catch (Exception ex2) {
                        // Any other failure abandons the page with null rather than retrying at a
                        // lower dpi.
                        ex2.printStackTrace();
                        CrashReporter.reportException(ex2);
                        return null;
                    } catch (OutOfMemoryError ex3) {
                        // retry with a lower resolution
                        if (dpi > 300) {
                            dpi = 300;
                        } else if (dpi > 150) {
                            dpi = 150;
                        } else if (dpi > 100) {
                            dpi = 100;
                        } else {
                            return null;
                        }
                    }
                }
                return picture;
            }

            @Override
            public Bitmap getBitmap(Rect zone) {
                int cLeft;
                int cWidth;
                int scale;
                int k;
                boolean isRotated;
                Rect zone2 = new Rect(zone);
                Bitmap bitmap = Bitmap.createBitmap(zone2.width(), zone2.height(), Bitmap.Config.ARGB_8888);
                int dpiX = realDpiX;
                int dpiY = realDpiY;
                // True when the scale option is 1; the offsets and zoom are then measured against
                // the zone and image area instead of the full page.
                boolean needEmptyArea = false;
                for (PrintOption option : LibraryPackService.this.options) {
                    if (option.getId().equals("scale") && option.getValue() == 1) {
                        needEmptyArea = true;
                    }
                }
                Printer printer = PrintHand.printerManager.getCurrentPrinter();
                Rect currentImageArea = new Rect();
                if (printer != null) {
                    try {
                        currentImageArea = printer.getDriver().getImageArea();
                        // Example: a 2400-pixel zone over an image area 576 points wide gives
                        // 2400*72/576 = 300 dpi.
                        dpiX = (zone.width() * 72) / currentImageArea.width();
                        // If the derived horizontal dpi differs from the real one by more than 1,
                        // the vertical dpi is forced equal to it so pixels stay square.
                        if (Math.abs(realDpiX - dpiX) > 1) {
                            dpiY = dpiX;
                        }
                        // Converts the image area from points to pixels: a left edge of 18 points
                        // at 300 dpi becomes 75 pixels.
                        currentImageArea.set((currentImageArea.left * dpiX) / 72, (currentImageArea.top * dpiY) / 72, (currentImageArea.right * dpiX) / 72, (currentImageArea.bottom * dpiY) / 72);
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                        e.printStackTrace();
                    }
                }
                // Full page size in pixels, for example 612 points at 300 dpi gives 2550.
                int fullWidth = (pageWidth * dpiX) / 72;
                int fullHeight = (pageHeight * dpiY) / 72;
                // The lock is held for the whole search and render, so closeDocument cannot
                // release the renderer mid-page.
                synchronized (LibraryPackService.this.renderer) {
                    if (LibraryPackService.this.renderer != null && LibraryPackService.this.renderer.initialized) {
                        int dpi = 0;
                        // raise the display dpi until the needed zoom drops below 1000%
                        do {
                            // Each pass raises the display dpi by 100; scale is a percentage of
                            // the page image at that dpi.
                            dpi += 100;
                            LibraryPackService.this.renderer.setDisplayDpi(dpi);
                            LibraryPackService.this.renderer.getPageImageSize(pageIndex + 1, 100);
                            int imageWidth = LibraryPackService.this.renderer.width;
                            int imageHeight = LibraryPackService.this.renderer.height;
                            int areaHeight = currentImageArea.height();
                            // True when the document's orientation differs from the paper's, for
                            // example an 800x600 page image on 612x792 paper.
                            isRotated = (imageWidth > imageHeight) != (pageWidth > pageHeight);
                            // In the rotated case the zone's vertical position becomes the
                            // horizontal offset into the document, the starting vertical offset is
                            // 0 or the right margin, and the zoom fits the zone width or full
                            // width to the document's height.
                            if (isRotated) {
                                if (needEmptyArea) {
                                    cLeft = zone2.top;
                                } else {
                                    cLeft = zone2.top + currentImageArea.top;
                                }
                                if (needEmptyArea) {
                                    cWidth = 0;
                                } else {
                                    cWidth = fullWidth - currentImageArea.right;
                                }
                                if (needEmptyArea) {
                                    k = zone2.width();
                                } else {
                                    k = fullWidth;
                                }
                                // Example: k = 2550 and an image height of 1100 give
                                // round(255000/1100) = 232 percent.
                                scale = Math.round(((float) (k * 100)) / ((float) imageHeight));
                            } else {
                                // Unrotated, the offsets are the left margin (or 0) and the zone
                                // top (plus the top margin unless the scale option is on), and the
                                // zoom fits the width to the document width.
                                if (needEmptyArea) {
                                    cLeft = 0;
                                } else {
                                    cLeft = currentImageArea.left;
                                }
                                if (needEmptyArea) {
                                    cWidth = zone2.top;
                                } else {
                                    cWidth = zone2.top + currentImageArea.top;
                                }
                                scale = Math.round(((float) ((needEmptyArea ? zone2.width() : fullWidth) * 100)) / ((float) imageWidth));
                            }
                            // Measures the page at the chosen zoom; if its height on paper exceeds
                            // the available height, the zoom is recomputed from the 100% size to
                            // fit the height instead, for example 3300*100/1000 = 330.
                            LibraryPackService.this.renderer.getPageImageSize(pageIndex + 1, scale);
                            int rotatedPageHeight = isRotated ? LibraryPackService.this.renderer.width : LibraryPackService.this.renderer.height;
                            if (rotatedPageHeight > (needEmptyArea ? areaHeight : fullHeight)) {
                                scale = Math.round(((float) ((needEmptyArea ? areaHeight : fullHeight) * 100)) / ((float) (isRotated ? imageWidth : imageHeight)));
                            }
                        } while (scale >= 1000);
                        Canvas canvas = new Canvas(bitmap);
                        // -1 is opaque white as an ARGB int, so unrendered parts print blank.
                        canvas.drawColor(-1);
                        if (isRotated) {
                            // Allocates a strip as tall as the zone and bitmapHeight wide, halving
                            // bitmapHeight on OutOfMemoryError; at 4 or less the loop gives up
                            // with no strip.
                            int bitmapHeight = zone2.width();
                            Bitmap rotateBitmap;
                            // halve the strip until it fits in memory
                            while (true) {
                                rotateBitmap = null;
                                if (bitmapHeight <= 4) {
                                    break;
                                }
                                try {
                                    rotateBitmap = Bitmap.createBitmap(zone2.height(), bitmapHeight, Bitmap.Config.ARGB_8888);
                                } catch (OutOfMemoryError e2) {
                                    bitmapHeight /= 2;
                                    continue;
                                }
                                break;
                            }
                            DrawPaint paint = new DrawPaint();
                            // Rotating by 90 degrees and shifting by the zone width turns each
                            // strip's rows into columns of the zone; each strip is rendered at the
                            // current offsets, which then advance by the strip size, until the
                            // offset reaches the zone width.
                            canvas.rotate(90.0f);
                            canvas.translate(0.0f, (float) (-zone2.width()));
                            while (cWidth < zone2.width()) {
                                LibraryPackService.this.renderer.createPageImage(pageIndex + 1, scale, cLeft, cWidth, rotateBitmap);
                                cWidth += bitmapHeight;
                                canvas.drawBitmap(rotateBitmap, 0.0f, 0.0f, paint);
                                canvas.translate(0.0f, (float) bitmapHeight);
                            }
                        } else {
                            // Orientations agree, so the renderer fills the whole zone bitmap in
                            // one call at the computed offsets.
                            LibraryPackService.this.renderer.createPageImage(pageIndex + 1, scale, cLeft, cWidth, bitmap);
                        }
                    }
                }
                return bitmap;
            }

            @Override
            public void release() {
            }
        };
    }

    /**
     * For each printer option whose id contains "paper" and whose current value is paper_roll,
     * passes the renderer's last measured height and width (height first) at the given dpi to the
     * library-pack driver and refreshes the page size. Callers must measure a page beforehand so
     * width and height are filled in; a failure on one option is reported and the loop continues.
     */
    private void applyPaperRoll(Printer printer, Rect imageArea, int dpi) {
        for (Option option : printer.getOptions()) {
            if ((option.getId().contains("paper")) && printer.getOptionValue(option).getId().equals("paper_roll")) {
                try {
                    ((com.torrofen.printservice.libpack.Printer) printer.getDriver()).setPaperRollSize(this.renderer.height, this.renderer.width, dpi);
                    refreshPageSize();
                    printer.getDriver().getImageArea();
                } catch (Exception e2) {
                    CrashReporter.reportException(e2);
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the native library, sizes the renderer's memory budget, initializes fonts once per
     * renderer, creates the viewer and opens the file. Only failure is reported here; success
     * arrives through renderListener.
     */
    private class RendererLoadThread extends Thread {
        RendererLoadThread() {
        }

        @Override
        public void run() {
            int availableMemory = 0;
            int memoryToAllocate = 0;
            try {
                File renderDir = StorageUtils.getFilesSubdir(PrintHand.getContext(), "lib_k2render");
                File renderFile = new File(renderDir, "libk2renderJNI.so");
                if (!LibraryPackService.libraryLoaded) {
                    // System.load needs the absolute path to the library extracted into internal
                    // storage by the render-library pack.
                    System.load(renderFile.getAbsolutePath());
                    LibraryPackService.libraryLoaded = true;
                }
                AppEnvironment.forceGarbageCollection();
                ActivityManager activityManager = (ActivityManager) LibraryPackService.this.context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memInfo);
                    // availMem is in bytes, so dividing by 1024 gives kB to match /proc/meminfo.
                    availableMemory = (int) (memInfo.availMem / 1024);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                CrashReporter.reportException(e2);
                availableMemory = 0;
            }
            try {
                String memoryInfo;
                // Scans /proc/meminfo for the MemTotal line and parses the number between the
                // colon and "kB", for example "MemTotal:  3000000 kB" gives 3000000.
                DataInputStream reader = new DataInputStream(new FileInputStream("/proc/meminfo"));
                do {
                    memoryInfo = reader.readLine();
                } while (memoryInfo != null && !memoryInfo.startsWith("MemTotal:"));
                reader.close();
                if (memoryInfo != null) {
                    int fistIndex = memoryInfo.indexOf(":");
                    int lastIndex = memoryInfo.indexOf("kB");
                    if (fistIndex > 0 && lastIndex > fistIndex) {
                        memoryToAllocate = Integer.parseInt(memoryInfo.substring(fistIndex + 1, lastIndex).trim());
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
                CrashReporter.reportException(e3);
                memoryToAllocate = 0;
            }
            // sizes in kB: leave 64 MB of the total, never less than what is free, at least 16 MB
            if (memoryToAllocate != -1) {
                // Example: 3000000 kB total and 1200000 kB free give max(2934464, 1200000) =
                // 2934464 kB. If both reads failed, max(-65536, 0) is 0 and the floor below raises
                // it to 16384.
                memoryToAllocate = Math.max(memoryToAllocate - 65536, availableMemory);
            } else {
                memoryToAllocate = availableMemory;
            }
            availableMemory = Math.max(16384, memoryToAllocate);
            // Starts nonzero so an exception before openFile still ends in an error report
            // carrying code 3.
            int errorCode = 3;
            try {
                if (LibraryPackService.this.renderer == null) {
                    LibraryPackService.this.renderer = new K2Render(renderListener);
                }
                if (!LibraryPackService.this.renderer.initialized) {
                    // Fonts are passed only on the first init of this renderer; the flag is set
                    // after init, so a throwing init leaves it false and it is retried on the next
                    // open.
                    LibraryPackService.this.renderer.init(LibraryPackService.this.collectFontPaths());
                    LibraryPackService.this.renderer.initialized = true;
                }
                // The viewer uses the app cache directory, and the kB budget is multiplied by 1024
                // to give bytes.
                LibraryPackService.this.renderer.createViewer(StorageUtils.getCacheDir(PrintHand.getContext(), false).getAbsolutePath(), availableMemory * 1024);
                // Zero means the open was accepted; page count and success come later through the
                // listener.
                errorCode = LibraryPackService.this.renderer.openFile(LibraryPackService.this.filePath);
            } catch (Exception ex) {
                CrashReporter.reportException(ex);
                ex.printStackTrace();
            }
            if (errorCode != 0) {
                Result result = Result.RENDERING_ERROR;
                ResultType type = ResultType.ERROR_INTERNAL;
                type.setMessage(String.valueOf(errorCode));
                result.setType(type);
                LibraryPackService.this.serviceCallback.onError(result);
            }
        }
    }

    @SuppressLint({"Wakelock"})
    public void downloadLibraryPack(String libInfo, boolean includeMajorVersion, boolean isDrvLib) throws Exception {
        String[] parts = libInfo.split("\\|");
        String baseName = parts[0] + "_" + parts[1].replaceAll("\\.", "_").replaceAll("\\-", "_");
        PowerManager.WakeLock wakeLock;
        StringBuilder sb = new StringBuilder();
        sb.append(baseName);
        // The suffix depends on whether the name starts with lib_ and whether it is a driver pack.
        sb.append(includeMajorVersion ? "_" + PrintHand.getLibraryPackSuffix(this.context, parts[0].startsWith("lib_"), isDrvLib || parts[0].startsWith("drv_")) : "");
        sb.append(".zip");
        String fileName = sb.toString();
        AssetManager assetManager = this.context.getApplicationContext().getAssets();
        wakeLock = null;
        try {
            AssetFileDescriptor my_asset = assetManager.openFd(fileName);
            my_asset.getFileDescriptor();
            // The asset length gives ProgressInputStream its total for percentage reporting.
            extractLibraryZip(libInfo, new ProgressInputStream(new BufferedInputStream(my_asset.createInputStream(), 4096), (int) my_asset.getLength()));
            my_asset.close();
            // Both branches return, skipping the download; only the font pack gets its version
            // file.
            if (parts[0].equals("lib_extra_fonts")) {
                writeFontsVersion();
                return;
            }
            return;
        } catch (FileNotFoundException e2) {
            // not bundled with the app, download it below
        } catch (Exception e3) {
            e3.printStackTrace();
            CrashReporter.reportException(e3);
        }
        try {
            // Held so the device keeps running during the download; a failure to acquire leaves
            // the lock null and the download still proceeds.
            wakeLock = ((PowerManager) this.context.getApplicationContext().getSystemService("power")).newWakeLock(1, "PrintHand");
            wakeLock.acquire();
        } catch (Exception e4) {
            e4.printStackTrace();
            CrashReporter.reportException(e4);
        }
        // Index into LIBPACK_URLS for the next attempt, reset to 0 at the start of each retry
        // round.
        int buildNumber = 0;
        int retryCount = 0;
        try {
            // try every mirror in turn, then start over, up to three more rounds
            while (true) {
                HttpRequest request = null;
                try {
                    request = new HttpRequest(this.context);
                    request.setTimeout(15000);
                    request.setDoInput(true);
                    request.setDoOutput(true);
                    request.addHeader("Connection", "close");
                    request.setUserAgent(getUserAgent());
                    request.get(LibraryPackService.LIBPACK_URLS[buildNumber] + fileName);
                    request.fetchResponse();
                    if (request.isSuccess()) {
                        extractLibraryZip(libInfo, new ProgressInputStream(request.getInputStream(), request.getContentLength()));
                        // The only way out of the loop other than an exception; the wake lock is
                        // released afterwards and the fonts version written.
                        break;
                    }
                    // A non-success response moves to the next URL, then starts another round, and
                    // after the last round fails with a not-found message or the response message,
                    // "." when there is none.
                    if (buildNumber < LibraryPackService.LIBPACK_URLS.length - 1) {
                        buildNumber++;
                    } else if (retryCount < 3) {
                        retryCount++;
                        buildNumber = 0;
                        Thread.sleep(500);
                    } else {
                        String errorDescription = request.getResponseMessage();
                        if (request.isNotFound()) {
                            throw new Exception(getString(R.string.error_server_unavailable));
                        }
                        if (errorDescription == null) {
                            errorDescription = ".";
                        }
                        throw new Exception(errorDescription);
                    }
                } catch (IOException e5) {
                    // Network errors follow the same URL and round rotation as unsuccessful
                    // responses; after the last round the exception is rethrown, wrapped with a
                    // data-transfer message when it has none.
                    if (buildNumber < LibraryPackService.LIBPACK_URLS.length - 1) {
                        buildNumber++;
                    } else if (retryCount < 3) {
                        retryCount++;
                        Thread.sleep(500);
                        buildNumber = 0;
                    } else {
                        if (e5.getMessage() == null) {
                            throw new Exception(getAppContext().getString(R.string.error_data_transfer), e5);
                        }
                        throw e5;
                    }
                } finally {
                    // Every attempt's connection is closed whether it succeeded, failed or threw.
                    if (request != null) {
                        request.disconnect();
                    }
                }
            }
        } finally {
            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (Exception e6) {
                    e6.printStackTrace();
                    CrashReporter.reportException(e6);
                }
            }
        }
        if (parts[0].equals("lib_extra_fonts")) {
            writeFontsVersion();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is required
     * so a sibling sharing a prefix is rejected: with base /a/lib, the file /a/lib2/x is outside.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Extracts a pack zip. Entries under phone/ go to the pack's internal files directory and
     * entries under sdcard/ to its external one; any other entry, or one resolving outside its
     * directory, is skipped. Files whose modification time already matches the entry are skipped,
     * so reinstalling only rewrites changed files. Afterwards the optional executable file is
     * marked and the version is stored under the pack name.
     */
    private void extractLibraryZip(String libInfo, InputStream stream) throws Exception {
        String[] parts = libInfo.split("\\|");
        ZipInputStream zis = new ZipInputStream(stream);
        File rootDir = StorageUtils.getFilesSubdir(PrintHand.getContext(), parts[0]);
        File sdcardRootDir = StorageUtils.getExternalFilesSubdir(PrintHand.getContext(), parts[0]);
        byte[] buf = new byte[4096];
        while (true) {
            ZipEntry ze = zis.getNextEntry();
            if (ze == null) {
                break;
            }
            String entryName = ze.getName();
            File outfile;
            File baseDir;
            // "phone/" entries go to internal storage, "sdcard/" entries to external storage
            if (entryName.startsWith("phone")) {
                // Requiring a slash right after the prefix skips names such as phonebook/x, whose
                // remainder book/x does not start with one.
                entryName = entryName.substring(5);
                if (!entryName.startsWith("/")) {
                    continue;
                }
                baseDir = rootDir;
                outfile = new File(rootDir, entryName.substring(1));
            } else {
                if (!entryName.startsWith("sdcard")) {
                    continue;
                }
                entryName = entryName.substring(6);
                if (!entryName.startsWith("/")) {
                    continue;
                }
                baseDir = sdcardRootDir;
                outfile = new File(sdcardRootDir, entryName.substring(1));
            }
            // Skips entries whose path would escape the target directory, for example through
            // "..".
            if (!isInsideDir(baseDir, outfile)) {
                continue;
            }
            if (outfile.exists() && outfile.lastModified() == ze.getTime()) {
                continue;
            }
            if (!ze.isDirectory()) {
                BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(outfile), 16386);
                int tmp = 0;
                // Copies exactly the entry's declared size; a read of 0 just loops, and an early
                // end of stream aborts the whole install.
                while (tmp != ze.getSize()) {
                    int count = zis.read(buf);
                    if (count > 0) {
                        fout.write(buf, 0, count);
                        tmp += count;
                        continue;
                    }
                    if (count == -1) {
                        throw new Exception(getAppContext().getString(R.string.error_archive_end));
                    }
                }
                fout.close();
            } else if (!outfile.exists() && !outfile.mkdirs()) {
                throw new Exception(getAppContext().getString(R.string.error_cant_make_directory) + " " + outfile.getAbsolutePath());
            }
            // Stamping the entry's time is what lets a later extraction recognise the file as
            // unchanged.
            outfile.setLastModified(ze.getTime());
        }
        if (parts.length > 2 && parts[2].length() > 0) {
            File file = new File(rootDir, parts[2]);
            boolean results;
            try {
                // setExecutable is looked up by reflection; when it is absent or fails, the result
                // is false.
                results = ((Boolean) file.getClass().getMethod("setExecutable", Boolean.TYPE).invoke(file, true)).booleanValue();
            } catch (NoSuchMethodException e) {
                results = false;
            } catch (Exception e2) {
                e2.printStackTrace();
                PrintHand.errorLogger.log(e2);
                results = false;
            }
            if (!results) {
                // Falls back to setting the file's mode through SystemPrivateApiAccessor with the
                // mode value given here.
                SystemPrivateApiAccessor.setPermissions(file.getAbsolutePath(), 33279, -1, -1);
            }
        }
        // The version is stored only after every entry was written, so an interrupted install
        // leaves the has* checks false and the pack is requested again.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).edit();
        editor.putString(parts[0], parts[1]);
        editor.commit();
    }

    /**
     * Counts bytes read from the pack stream and sends the client an integer percentage whenever
     * it changes; a total of -1 disables reporting.
     */
    class ProgressInputStream extends BufferedInputStream {
        private int progressBytesTotal;
        private int progressBytesRead;
        private int lastPercent;

        public ProgressInputStream(InputStream in, int totalBytes) {
            super(in, 4096);
            this.progressBytesTotal = totalBytes;
            this.progressBytesRead = 0;
            this.lastPercent = 0;
        }

        private void reportProgress() {
            if (this.progressBytesTotal != -1) {
                // Example: 1500 of 6000 bytes gives 25, sent only if the last value sent was
                // different.
                int progressPercent = (this.progressBytesRead * 100) / this.progressBytesTotal;
                if (progressPercent != this.lastPercent) {
                    this.lastPercent = progressPercent;
                    try {
                        LibraryPackService.printCallback.onLibraryDownload(progressPercent);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int read() throws IOException {
            int r = super.read();
            if (r != -1) {
                this.progressBytesRead++;
                reportProgress();
            }
            return r;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Delegates to the three-argument read so each byte is counted once.
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // The count is added as returned by the underlying read before reporting.
            int r = super.read(buffer, byteOffset, byteCount);
            this.progressBytesRead += r;
            reportProgress();
            return r;
        }
    }

    /**
     * A Picture that holds no recorded drawing and renders the page itself when drawn, using the
     * page number, the page's pixel size at the construction dpi and the target area. Width and
     * height are swapped for landscape document pages.
     */
    public class PageDrawable extends Picture {
        private RectF area;
        private int dpi;
        private int imageHeight;
        private int imageWidth;
        private boolean landscape;
        private int pageNumber;
        private int targetHeight;
        private int targetWidth;

        public PageDrawable(int pageNumber, int imageWidth, int imageHeight, int dpi, int targetWidth, int targetHeight, RectF area) {
            this.pageNumber = pageNumber;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.dpi = dpi;
            this.landscape = imageWidth > imageHeight;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.area = area;
        }

        /**
         * Computes the dpi that fits the document page into the picture size, measures the page at
         * that dpi under the renderer lock, scales the canvas to fit first the target area and
         * then the rendered pixels, and draws the page in horizontal bands. Any exception is
         * printed and the canvas is still restored.
         */
        public void drawPage(Canvas canvas, boolean hq) {
            canvas.save();
            try {
                float width = (float) getWidth();
                float height = (float) getHeight();
                Matrix m = new Matrix();
                RectF r = new RectF();
                m.mapRect(r, new RectF(0.0f, 0.0f, width, height));
                float docWidth = r.width();
                float docHeight = r.height();
                if (!(width < height) ? docWidth < docHeight : docWidth > docHeight) {
                    float p = docWidth;
                    docWidth = docHeight;
                    docHeight = p;
                }
                // The page size in inches is image size divided by dpi; example: 1200 pixels at
                // 600 dpi is 2 inches, so a width of 612 gives 612*100/2 = 30600 and a sample dpi
                // of 306.
                float fitDpi = Math.min((docWidth * 100.0f) / (((float) this.imageWidth) / ((float) this.dpi)), (docHeight * 100.0f) / (((float) this.imageHeight) / ((float) this.dpi)));
                int sampleSize = Math.round(fitDpi / 100);
                // For high quality the divisor doubles from 100 until the sample dpi is at most
                // the construction dpi, so 1500 against 600 stops at a divisor of 400 with 4.
                if (hq) {
                    int factor = 100;
                    while (true) {
                        sampleSize = Math.round(fitDpi / factor);
                        if (sampleSize <= this.dpi) {
                            break;
                        }
                        factor *= 2;
                    }
                }
                int[] wkw = new int[1];
                int[] wkh = new int[1];
                // The dpi change, size query and every band render happen under one lock, so other
                // page renders and closeDocument wait.
                synchronized (LibraryPackService.this.renderer) {
                    if (LibraryPackService.this.renderer != null && LibraryPackService.this.renderer.initialized) {
                        LibraryPackService.this.renderer.setDisplayDpi(sampleSize);
                        LibraryPackService.this.renderer.getPageImageSize(this.pageNumber, 100);
                        wkw[0] = LibraryPackService.this.renderer.width;
                        wkh[0] = LibraryPackService.this.renderer.height;
                    }
                    int docWidth2 = wkw[0];
                    int docHeight2 = wkh[0];
                    // Moves to the area origin, then scales once to fit the picture into the area
                    // and once to fit the rendered pixels into the picture; the second branch
                    // swaps the ratios when orientations differ.
                    canvas.translate(this.area.left, this.area.top);
                    if ((width >= height && docWidth >= docHeight) || (width < height && docWidth < docHeight)) {
                        float pageRatioLand = this.area.width() / width;
                        float pageRatioPort = this.area.height() / height;
                        float pageRatio = pageRatioLand < pageRatioPort ? pageRatioLand : pageRatioPort;
                        canvas.scale(pageRatio, pageRatio);
                        float pageRatioLand3 = width / ((float) docWidth2);
                        float pageRatioPort3 = height / ((float) docHeight2);
                        float pageRatio3 = pageRatioLand3 < pageRatioPort3 ? pageRatioLand3 : pageRatioPort3;
                        canvas.scale(pageRatio3, pageRatio3);
                    } else {
                        float pageRatioPort2 = this.area.width() / height;
                        float pageRatioLand2 = this.area.height() / width;
                        float pageRatio2 = pageRatioPort2 < pageRatioLand2 ? pageRatioPort2 : pageRatioLand2;
                        canvas.scale(pageRatio2, pageRatio2);
                        float pageRatioPort4 = height / ((float) docWidth2);
                        float pageRatioLand4 = width / ((float) docHeight2);
                        float pageRatio4 = pageRatioPort4 < pageRatioLand4 ? pageRatioPort4 : pageRatioLand4;
                        canvas.scale(pageRatio4, pageRatio4);
                    }
                    // The visible rectangle is the whole rendered page, clamped to its bounds.
                    Rect r1 = new Rect(0, 0, docWidth2, docHeight2);
                    int pl = Math.round(r1.left);
                    int pt = Math.round(r1.top);
                    int pw = Math.round(r1.right - r1.left);
                    int ph = Math.round(r1.bottom - r1.top);
                    canvas.drawColor(-1);
                    if (pl < 0) {
                        pl = 0;
                    }
                    if (pt < 0) {
                        pt = 0;
                    }
                    if (pl + pw > docWidth2) {
                        pw = docWidth2 - pl;
                    }
                    if (pt + ph > docHeight2) {
                        ph = docHeight2 - pt;
                    }
                    if (pw >= 0 && ph >= 0) {
                        DrawPaint paint = new DrawPaint();
                        int t = ph;
                        // render in horizontal strips, halving the strip height on OutOfMemoryError
                        while (true) {
                            try {
                                Bitmap image = Bitmap.createBitmap(pw, t, Bitmap.Config.ARGB_8888);
                                // Each band is rendered at 100% at its offset and drawn at the
                                // same offset; the column step equals the full width, so each band
                                // is one tile.
                                for (int py = 0; py < ph; py += t) {
                                    int stepsY = pt + py;
                                    int nextPi;
                                    for (int pi = 0; pi < pw; pi = nextPi) {
                                        int stepsX = pl + pi;
                                        nextPi = pi + pw;
                                        int steps_w;
                                        if (nextPi > pw) {
                                            steps_w = pw - pi;
                                        } else {
                                            steps_w = pw;
                                        }
                                        int steps_h;
                                        if (py + t > ph) {
                                            steps_h = ph - py;
                                        } else {
                                            steps_h = t;
                                        }
                                        if (steps_w < pw && steps_h < t) {
                                            image = Bitmap.createBitmap(steps_w, steps_h, Bitmap.Config.ARGB_8888);
                                        }
                                        if (LibraryPackService.this.renderer != null && LibraryPackService.this.renderer.initialized) {
                                            LibraryPackService.this.renderer.createPageImage(this.pageNumber, 100, stepsX, stepsY, image);
                                            canvas.drawBitmap(image, (float) stepsX, (float) stepsY, paint);
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError e2) {
                                // A failed allocation restarts the band loop from the top with
                                // half the band height.
                                t /= 2;
                                continue;
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            canvas.restore();
        }

        @Override
        public void draw(Canvas canvas) {
            // Drawing always takes the high-quality path.
            drawPage(canvas, true);
        }

        @Override
        public int getHeight() {
            // A landscape page reports the target width as its height so the picture matches the
            // document's orientation.
            if (this.landscape) {
                return this.targetWidth;
            }
            return this.targetHeight;
        }

        @Override
        public int getWidth() {
            if (this.landscape) {
                return this.targetHeight;
            }
            return this.targetWidth;
        }
    }
}
