/*
 * Bridges Java to a native document renderer. The instance methods are implemented in native code,
 * and the native side reports opening progress and password prompts by calling the static progress
 * and passwordRequired methods. These forward to the ProgressListener or OpenCallback most
 * recently installed by a constructor, so one consumer receives callbacks at a time across all
 * instances. A ProgressListener takes priority whenever one is set; the OpenCallback is used only
 * while the listener is null.
 */
package com.torrofen.printhand.util;

import android.graphics.Bitmap;

public class K2Render {
    /**
     * Static, so building any K2Render replaces the listener for every instance.
     */
    private static ProgressListener listener;
    
    public int height;
    public int width;
    /**
     * Both constructors set this to false, and nothing in this class sets it to true.
     */
    public boolean initialized;

    public K2Render(ProgressListener listener) {
        K2Render.listener = listener;
        initialized = false;
    }

    /**
     * The intent API's renderer (RenderingFiles) listens through OpenCallback; like the listener,
     * the latest one built gets the native callbacks.
     */
    private static OpenCallback openCallback;

    public K2Render(OpenCallback callback) {
        K2Render.openCallback = callback;
        // Clearing the listener lets progress and passwordRequired route to this callback. The
        // other constructor does not clear openCallback: building with a callback and then with a
        // listener sends later callbacks to the listener.
        K2Render.listener = null;
        initialized = false;
    }

    public interface OpenCallback {
        public void progress(int percent, boolean completed, int error);
        public void passwordRequired();
    }

    /**
     * Named codes for native results. ERR_OK is 0, and this class compares nothing against these
     * codes.
     */
    public static final int ERR_ALIGN_FAIL = 0x00008000;
    public static final int ERR_BLOCKING = 2;
    public static final int ERR_DO_SAVING = 0x00400000;
    public static final int ERR_FILECREATE = 0x00004000;
    public static final int ERR_FILEOPEN = 32;
    public static final int ERR_FILE_BROKEN = 256;
    public static final int ERR_FILE_ENCRYPTED = 1024;
    public static final int ERR_FONTFILE = 4096;
    public static final int ERR_FONTLIB = 2048;
    public static final int ERR_GENERIC = 1;
    public static final int ERR_HTML = 65;
    public static final int ERR_IDLE_COLLISION = 0x00010000;
    public static final int ERR_IMAGE_CANCELED = 0x00400000;
    public static final int ERR_INVALID_ARG = 16;
    public static final int ERR_LIB_HANDLE = 0x00800000;
    public static final int ERR_NOMEM = 4;
    public static final int ERR_NOMEM_BIG = 12;
    public static final int ERR_NOMEM_EXIT = 0x08000004;
    public static final int ERR_NOT_CREATE_DC = 0x00100000;
    public static final int ERR_NOT_CREATE_THREAD = 0x00200000;
    public static final int ERR_NOT_SUPPORT = 512;
    public static final int ERR_OK = 0;
    public static final int ERR_OLD_FILE_VER = 128;
    public static final int ERR_ON_FINDING = 0x00080000;
    public static final int ERR_PASSWORD = 0x00002000;
    public static final int ERR_SAVE_FAIL = 0x00200000;
    public static final int ERR_UNDEF_FILE = 64;
    public static final int ERR_XLS_PRINT_PAGE_ZERO = 0x00020000;
    public static final int ERR_XLS_REFERENCE = 0x00040000;
    
    /**
     * Each IMAGE_ code is a different single bit, from 0x1 to 0x20.
     */
    public static final int IMAGE_DRAWING_FAIL = 0x00000010;
    public static final int IMAGE_EMBED_FAIL = 0x00000001;
    public static final int IMAGE_LOW_ = 0x00000002;
    public static final int IMAGE_NOT_SUPPORT = 0x00000004;
    public static final int IMAGE_OLE_FAIL = 0x00000008;
    public static final int IMAGE_PDF_PAGE_FAIL = 0x00000020;

    /**
     * Each native method throws UnsatisfiedLinkError if it is called before the library that
     * implements it is loaded.
     */
    public native int createPageImage(
    		int memContext, 
            int pageNumber,
    		int dpi,
    		int mode, 
    		Bitmap bitmap);
	public native int createViewer(
			String fileName,
	    	int fonts);
	
	public native int deleteViewer();
	
    public native int getPageCount(); 
    public native void getPageImageSize(int pageNmb,
            int dpi);
    public native int cancelOpenFile();
	public native int init(
			String[] fontsDirs);
	/** The same start with the memory budget in bytes and the folder for temporary files. */
	public native int init(
			int memorySize,
			String tempDir,
			String[] fontsDirs);
	/** Frees the native renderer after closeFile. */
	public native void destroy();
    public native int openFile(
    		String filename);
    public native int setPassword(
            String password);
	public native void closeFile();
	public native void setDisplayDpi(int dpi);

	public interface ProgressListener {
        public void onPasswordRequired();
        public void onProgress(int percent, boolean inProgress, int res);
    }

    /**
     * At least one of listener and openCallback must be set before native code calls this;
     * otherwise the listener call throws NullPointerException.
     */
    public static void progress(int percent, boolean inProgress, int res) {
        if (listener == null && openCallback != null) {
            openCallback.progress(percent, inProgress, res);
            return;
        }
        listener.onProgress(percent, inProgress, res);
    }
    /**
     * Same routing and the same null rule as progress.
     */
    public static void passwordRequired() {
        if (listener == null && openCallback != null) {
            openCallback.passwordRequired();
            return;
        }
        listener.onPasswordRequired();
    }
}
