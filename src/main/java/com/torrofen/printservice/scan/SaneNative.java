/*
 * SaneNative wraps a native SANE scanning library reached through JNI. saneInit loads the JNI
 * shared library from a given directory and initializes it. After that, static wrappers forward to
 * native methods, each inside a synchronized block on acquireSane, so only one thread at a time
 * enters those calls. getDevices(GetDevicesMessage) stores a listener in a shared field that
 * getDevicesCallback forwards to, and scanMsg forwards progress to the ScanHandle set by
 * setScanHandle. The Bitmap-returning scan runs Start, getParams and ScanImage in that order,
 * records the image size and last status, and raises scanRunning, which makes discovery refuse to
 * start.
 */
package com.torrofen.printservice.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.torrofen.printservice.R;
import com.torrofen.printservice.core.Utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaneNative {
	
	/**
	 * Thrown by saneInit when native initialization returns a nonzero status; it carries no
	 * message or cause.
	 */
	public static class SaneException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Positions in the int array from getParams; the Bitmap scan reads PIXELS_PER_LINE and LINES
	 * from it to size its bitmap.
	 */
	public static class ImageParamIndex {
		public static final int FORMAT=0;
		public static final int BYTES_PER_LINE=1;
		public static final int PIXELS_PER_LINE=2;
		public static final int LINES=3;
		public static final int DEPTH=4;
	}
	
	/**
	 * Codes returned by libStatus; getDevices also returns LS_SANE_INIT_ERROR while a scan is
	 * running.
	 */
	public static final int LS_OK=0;
	public static final int LS_NOT_LOADED=1;
	public static final int LS_FUNCS_INIT_ERROR=2;
	public static final int LS_SANE_INIT_ERROR=3;
	
	private static ScanHandle scanHandle = null;
	/**
	 * Serves as the monitor for every synchronized block in this class; the boolean it holds is
	 * not read here.
	 */
	static volatile boolean acquireSane[] = new boolean[] {true};
	
	/**
	 * Relative to the directory given to saneInit, which joins them with a slash, so "/data/lib"
	 * becomes "/data/lib/lib/libsanejni.so".
	 */
	public static final String libJniName = "lib/libsanejni.so";
	
	private static Context app_context=null;
	
	public static String extractIPfromSaneString (String pid) {
		String 	IPADDRESS_PATTERN = 
				"(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)"; 
		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN); 
		Matcher matcher = pattern.matcher (pid);

		if (matcher.find()) {
			return matcher.group();
		} else {
			return null;
		}
	}
	
	public static Context getAppContext () {
		return app_context;
	}
	
	public static void close (int nDevice) {
		Utils.scanDebugLog ("SaneNative", "close begin");
		synchronized (acquireSane) {
			saneClose(nDevice);		
		}
		Utils.scanDebugLog ("SaneNative", "close end");
	}
	
	
	/**
	 * Returns the native status code unchanged; callers pass the resulting number to the other
	 * per-device calls.
	 */
	public static int open (String deviceName) {
		int retcode;
		Utils.scanDebugLog ("SaneNative", "open begin");
		synchronized (acquireSane) {
			retcode = saneOpen (deviceName);
		}
		Utils.scanDebugLog ("SaneNative", "open end");
		return retcode;
	}
	
	
	public static byte[] scan (int nDevice, int[] imageOpts) {
		byte[] retdata;
		Utils.scanDebugLog ("SaneNative", "scan begin");
		synchronized (acquireSane) {
			retdata = saneScan (nDevice, imageOpts);	
		}
		Utils.scanDebugLog ("SaneNative", "scan end");		
		return retdata;
	}
	
	
	public static int[] imageParams () {
		synchronized (acquireSane) {
			int[] ret = getImageParams ();
			return ret;
		}
	}
	
	/**
	 * If the native symbol is not linked, the UnsatisfiedLinkError is caught and libInstalled is
	 * cleared, so later calls return LS_NOT_LOADED without touching native code.
	 */
	public static int libStatus () {
		int ret;
		synchronized (acquireSane) {
			if (libInstalled)  {
				try {
					ret = getLibStatus ();
				} catch (UnsatisfiedLinkError ex) {
					libInstalled = false;
					ret = LS_NOT_LOADED;
				}
			} else
				ret = LS_NOT_LOADED;
			return ret;
		}
	}
	
	static int wordSize () {
		int ret;
		synchronized (acquireSane) {
			ret = SaneWordSize ();
		}
		return ret;
	}

	static int controlOption (int nDevice, int nOption,
            int action, byte[] data)  {
		int ret;
		Utils.scanDebugLog ("SaneNative", "control option begin");
		synchronized (acquireSane) {
			ret = SaneControlOption (nDevice, nOption, action, data);
		}
		Utils.scanDebugLog ("SaneNative", "control option end");
		return ret;
	}

	public static int optionDescription (int nDevice, int nOption, SaneOption jdesc) {
		Utils.scanDebugLog ("SaneNative", "option Description begin");
		int ret;
		synchronized (acquireSane) {
			ret = getOptionDescription (nDevice, nOption, jdesc);
		}

		Utils.scanDebugLog ("SaneNative", "optionDescription end");
		return ret;
	}

	public static String[] searchDevices () {
		String[] ret;
		Utils.scanDebugLog ("SaneNative", "searchDevices begin");
		synchronized (acquireSane) {
			ret = getDevices ();
		}
		Utils.scanDebugLog ("SaneNative", "searchDevices end");
		return ret;
	}

	/**
	 * Reached only through getDevices(GetDevicesMessage), which stores the listener before this
	 * runs.
	 */
	private static int extSearchDevices () {
		int ret;
		Utils.scanDebugLog ("SaneNative", "extSearchDevices begin (no sync)");
		synchronized (acquireSane) {
			ret = extGetDevices ();
		}
		Utils.scanDebugLog ("SaneNative", "extSearchDevices end");
		return ret;
	}
	
	
	public static native int tryJPEG (String fname);

	
	/**
	 * Order matters: the context is stored first, then System.load throws UnsatisfiedLinkError if
	 * the file is absent, then saneInitialize runs; a nonzero status throws before libInstalled is
	 * set.
	 */
	public static void saneInit (String libPath, Context context) throws SaneException {
		app_context=context;
		System.load(libPath + "/" + libJniName);
		
		int saneLibStatus;
		saneLibStatus = saneInitialize (libPath);

		if (saneLibStatus != 0) {
			Utils.scanDebugLog ("SaneNative", "error: SANE library not loaded");
			throw new SaneException();
		} 
		libInstalled = true;
	}
	
	
	/**
	 * Only Exception is caught here, so an Error raised by the native call still propagates.
	 */
	public static void libCleanup () {
		try {
			saneFinalize() ;
		} catch (Exception e) {
			Log.e("SaneNative", "sane cleanup error");
		}
	}
	
	// used for searching devices 
	public interface GetDevicesMessage {
		/**
		 * The returned int is handed back unchanged by getDevicesCallback.
		 */
		int message (int type, SANEDevice device);
	}
	
	public static class DeviceCallbackType {
		/**
		 * Callback types for GetDevicesMessage.
		 * ISCANCEL - is scan cancel
		 * NEWDEVICE - discover new device
		 * FINISH - scan finish
		 */
		final static int EXT_GETDEVS_TYPE_ISCANCEL = 0;   
		final static int EXT_GETDEVS_TYPE_NEWDEVICE = 1;
		final static int EXT_GETDEVS_TYPE_FINISH = 2; 
	}

	
	/**
	 * Starts true, is cleared by libStatus on a link failure and is set again by a successful
	 * saneInit.
	 */
	static boolean libInstalled = true;
	
	static GetDevicesMessage getDevsMsg = null;

	/**
	 * While a Bitmap scan runs, discovery is refused with LS_SANE_INIT_ERROR. Otherwise the
	 * listener is kept in the shared field, where it stays after the search ends.
	 */
	public static int getDevices (GetDevicesMessage msg) {
		int ret;
		if (!scanRunning) {
			getDevsMsg = msg;
			ret = extSearchDevices ();
		} else
			ret = LS_SANE_INIT_ERROR;
		return ret;
	}
	
	/**
	 * Throws NullPointerException if getDevices has not yet stored a listener.
	 */
	public static int getDevicesCallback (int type, SANEDevice device) {
		return getDevsMsg.message (type, device);
	}
	
	static native void saneClose (int nDevice);

	static native int saneInit ();
	static native int saneOpen (String deviceName);
	static native byte[] saneScan (int nDevice, int[] imageOpts);
	
	private static native void saneFinalize ();


	
	static native int getLibStatus ();
	
	static native String[] getDevices ();
	static native int SaneWordSize ();
	static native int SaneControlOption(int nHandle, int nOption,
            int nAction, byte vBytes[]);
	
	
	
	private static native int saneInitialize (String libPath);

	
	// extended API used as scan in sane (interact with backend directly)
	static native int getOptionDescription(int nDevice, int nOption, Object jdesc);
	
	static native int extGetDevices();
	
	public static void setScanHandle (ScanHandle sh) {
		scanHandle = sh;
	}
	
	/**
	 * Returns true when no handle is set; otherwise it returns the handle's answer.
	 */
	private static boolean scanMsg (int needBytes, int read, int state) {
		boolean res = true;
		if (scanHandle!=null) 
			res = scanHandle.scanMessage(needBytes, read, state);
		return res;
	}
	
	
	
	public interface ScanHandle {
		boolean scanMessage (int needBytes, int read, int state);
	}
	
	/**
	 * Volatile so that a thread calling getDevices sees the flag set by the scanning thread.
	 */
	static volatile boolean scanRunning = false;
    
	public static int getScanImageWidth () {
		return scanImageWidth;
	}
	
	
	public static int getScanImageHeight () {
		return scanImageHeight;
	}
	
	private static int scanImageWidth, scanImageHeight;
	
	private static int lastSaneError = 0;
	
	/**
	 * With null fnames, an ARGB_8888 bitmap of PIXELS_PER_LINE by LINES is created for ScanImage
	 * to fill. For 2550 by 3300 that is 8,415,000 pixels at 4 bytes each, about 33.7 MB. With
	 * fnames given, a null bitmap is passed and null is returned even when ScanImage succeeds.
	 */
	public static Bitmap scan (int nDevice, String[] fnames) {
		Bitmap fullBitmap = null;
		int[] params;
		
		scanRunning = true;
		Utils.scanDebugLog ("SaneNative", "scan start");
		int scanRet = Start (nDevice);
		// A nonzero result from Start skips reading, and that code becomes lastSaneError.
		if (scanRet == 0) {
			params = getParams (nDevice);

			scanImageWidth = params[ImageParamIndex.PIXELS_PER_LINE];
			scanImageHeight = params[ImageParamIndex.LINES];


			Utils.scanDebugLog ("SaneNative", "IP_FORMAT = " + params[0]);
			Utils.scanDebugLog ("SaneNative", "IP_BYTES_PER_LINE = " + params[1]);
			Utils.scanDebugLog ("SaneNative", "IP_PIXELS_PER_LINE = " + params[2]);
			Utils.scanDebugLog ("SaneNative", "IP_LINES = " + params[3]);
			Utils.scanDebugLog ("SaneNative", "IP_DEPTH = " + params[4]);

			if (fnames == null) {
				Utils.scanDebugLog ("SaneNative", "fname == null");
				fullBitmap = Bitmap.createBitmap (params[ImageParamIndex.PIXELS_PER_LINE], params[ImageParamIndex.LINES], 
						Bitmap.Config.ARGB_8888);
			} else {
				Utils.scanDebugLog ("SaneNative", "fname != null");
			}

			scanRet = ScanImage (nDevice, fullBitmap, fnames, params);
			
			if (scanRet == 0)
				Utils.scanDebugLog ("SaneNative", "scan reading good");
			else {
				Utils.scanDebugLog ("SaneNative", "scan reading bad " + scanRet);
				// A failed read discards the partly filled bitmap, so callers see null and must
				// check getSaneError for the code.
				fullBitmap = null;
			}
		}
	
		lastSaneError = scanRet;
		scanRunning = false;
		return fullBitmap;
	}



	public static int getSaneError() {
		return lastSaneError;
	}


	private static native int Start (int nDevice);
	private static native int[] getParams (int nDevice);
	private static native void Cancel(int nDevice);
	private static native int ScanImage (int nDevice, Bitmap out, String[] fnames, int params[]);


	static native int getErrorDetail ();
	/**
	 * Uses the native value as an ordinal, so a value outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static ErrorDetail getJNIErrorDetail () {
		return ErrorDetail.values()[getErrorDetail()];
	}
	
	/**
	 * Maps option names and values that come from the backend to string resource ids; get returns
	 * null for any key not put in the static block.
	 */
	public static final HashMap <String, Integer> localStrings = new HashMap <String, Integer> ();

	
	public static class OptionType {
		public static final int BOOL = 0;
		public static final int INT = 1;
		public static final int FIXED = 2;
		public static final int STRING = 3;
		public static final int BUTTON = 4;
		public static final int GROUP = 5;
	}

	/**
	 * Status numbers in the order of the SANE standard's status codes, GOOD being 0.
	 */
	public static class SaneStatus {
		public static final int GOOD = 0;
		public static final int UNSUPPORTED = 1;
		public static final int CANCELLED = 2;
		public static final int DEVICE_BUSY = 3;
		public static final int INVAL = 4;
		public static final int EOF = 5;
		public static final int JAMMED = 6;
		public static final int NO_DOCS = 7;
		public static final int COVER_OPEN = 8;
		public static final int IO_ERROR = 9;
		public static final int NO_MEM = 10;
		public static final int ACCESS_DENIED = 11;
	}
	
	/**
	 * Constant order must not change, because getJNIErrorDetail picks a constant by its position.
	 */
	public static enum ErrorDetail {
		ERRDETAIL_NO_ERROR,
		ERRDETAIL_SANE_ERROR,
		ERRDETAIL_CANNOT_WRITE,
		ERRDETAIL_NO_HANDLE,
		ERRDETAIL_BAD_PARAMS,
		ERRDETAIL_MEMORY_ERROR,
		ERRDETAIL_SANEJNI_ERROR
	}
	
	static {
		localStrings.put ("mode", R.string.sanestr_scan_mode);
		localStrings.put ("resolution", R.string.sanestr_resolution);
		localStrings.put ("depth", R.string.sanestr_bit_depth);
		localStrings.put ("Lineart", R.string.sanestr_lineart);
		localStrings.put ("Gray", R.string.sanestr_gray);
		localStrings.put ("Color", R.string.sanestr_color);
	}

	
	/**
	 * These strings equal the keys put into localStrings, so they can be used to look up labels.
	 */
	static class OptionId {
		static final String Lineart ="Lineart";
		static final String Gray="Gray";
		static final String Color="Color";
		
	}

}
