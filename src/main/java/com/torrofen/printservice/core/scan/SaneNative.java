/*
 * Static bridge to a JNI library that wraps SANE scanner access. saneInit must run first: it loads
 * the library from the assets directory, initializes it and stores the context that
 * ParameterValue2 uses to resolve localStrings. Wrappers such as open, close, scan(int, int[]) and
 * the discovery calls run their native call inside synchronized(lock), so one thread at a time
 * uses the library, and they turn an UnsatisfiedLinkError into null or an error code. The scanning
 * flag makes getDevices and getDevicesStep return 3 while the bitmap scan runs, and that scan does
 * not take the lock. printerFromDevice and printerFromPID turn devices into Printer objects keyed
 * by a pipe-separated id.
 */
package com.torrofen.printservice.core.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.devices.SaneAddress;
import com.torrofen.printservice.core.driver.ScanDriver;
import com.torrofen.printservice.core.driver.SaneScanDriver;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.util.Logger;
import com.torrofen.printservice.util.UserInfo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaneNative {
	/**
	 * Result code of the last bitmap scan: Start's code if Start fails, otherwise ScanImage's
	 * code.
	 */
	private static int saneError;
	/**
	 * scanWidth and scanHeight come from params[2] and params[3] of the last successful Start and
	 * keep their values until the next scan.
	 */
	private static int scanWidth;
	private static int scanHeight;
	/**
	 * Set true only after the library loads and saneInitialize returns 0; until then libStatus
	 * reports LS_NOT_LOADED without calling native code.
	 */
	static volatile boolean libLoaded;
	public static final String libJniName = "lib/libsanejni.so";
	/**
	 * Only the array's identity is used, as the monitor for the synchronized blocks; its element
	 * is never read.
	 */
	static volatile boolean[] lock = {true};
	private static Context appContext;
	/**
	 * Keys are exact option names and values; ParameterValue2 resolves the resource id through
	 * appContext.
	 */
	public static final HashMap<String, Integer> localStrings = new HashMap<String, Integer>();
	// localized display names for common option names and values
	static {
		localStrings.put("mode", ResourceIds.sanestr_scan_mode);
		localStrings.put("resolution", ResourceIds.sanestr_resolution);
		localStrings.put("depth", ResourceIds.sanestr_bit_depth);
		localStrings.put("Lineart", ResourceIds.sanestr_lineart);
		localStrings.put("Gray", ResourceIds.sanestr_gray);
		localStrings.put("Color", ResourceIds.sanestr_color);
	}

	static public class SaneException extends Exception {
		public SaneException(String msg) {
			super(msg);
		}
		public SaneException() {
		}
	}

	/**
	 * getJNIErrorDetail indexes values() by the native code, so the constants must stay in this
	 * order and native codes must lie in 0–6.
	 */
	public enum ErrorDetail {
		ERRDETAIL_NO_ERROR,
		ERRDETAIL_SANE_ERROR,
		ERRDETAIL_CANNOT_WRITE,
		ERRDETAIL_NO_HANDLE,
		ERRDETAIL_BAD_PARAMS,
		ERRDETAIL_MEMORY_ERROR,
		ERRDETAIL_SANEJNI_ERROR
	}
	public static final int LS_OK = 0;
	public static final int LS_NOT_LOADED = 1;
	public static final int LS_FUNCS_INIT_ERROR = 2;
	public static final int LS_SANE_INIT_ERROR = 3;
	static public final int LS_NOT_INSTALLED = 4;
	static public final int LS_BAD_LIB_FORMAT = 5;

	public static final String CANON_LIB = "Canon";
	public static final String XEROX_MFP_LIB = "Samsung, Xerox";

	public static Context getAppContext() {
		return appContext;
	}

	private static ScanMessageCallback scanHandle;

	static native int getLibStatus();

	/**
	 * Maps handle to device name for devices opened through open; it is created on first open and
	 * used to refuse a second open of the same name.
	 */
	static SparseArray<String> openDevices = null;

	static native int extGetDevices();

	static native int extGetDevicesStep();

	public static native void resetDiscovery();

	static native String[] getDevices();

	static native int saneOpen(String name);

	static native void saneClose(int handle);

	static native int getOptionDescription(int handle, int n, Object ptr);

	static native int[] getImageParams();

	static native byte[] saneScan(int handle, int[] params);

	static native int SaneControlOption(int handle, int n, int action, byte[] ptr);

	static native int SaneWordSize();

	/*custom native functions*/
	private static native int saneInitialize(String libPath);

	private static native void saneFinalize();

	private native static int Start(int hndl);

	private native static int ScanImage(int hndl, Bitmap bitmap, String[] fname, int[] params);

	private native static int[] getParams(int hndl);

	public native static int tryJPEG(String propPath);

	native static void setMaxBufferSize(int maxImageBufferSize, int defaultChunkSize);

	static native int getErrorDetail();

	/**
	 * scanMsg passes on the callback's answer, and answers true when no callback is set.
	 */
	public interface ScanMessageCallback {
		boolean onScanMessage(int code, int step, int type);
	}

	public static void setScanHandle(ScanMessageCallback hndl) {
		scanHandle = hndl;
	}

	private static boolean scanMsg(int code, int step, int type) {
		if (scanHandle != null) {
			return scanHandle.onScanMessage(code, step, type);
		} else {
			return true;
		}
	}

	/**
	 * Errors, including an unbound native method, are logged and swallowed, so this call does not
	 * throw even if the library never loaded.
	 */
	public static void libCleanup() {
		try {
			saneFinalize();
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.e("SaneNative", "sane cleanup error");
		}
	}

	/**
	 * Does nothing once the library is loaded. After an init failure libLoaded stays false, so a
	 * later call tries System.load again.
	 */
	public static void saneInit(String assetsDir, Context context) throws SaneException {
		synchronized (lock) {
			if (libStatus() == LS_NOT_LOADED) {
				appContext = context;
				try {
					// For example, assetsDir "/x/assets" loads "/x/assets/lib/libsanejni.so".
					System.load(assetsDir+"/"+libJniName);
				} catch (Throwable e)	{
					e.printStackTrace();
					libLoaded = false;
					throw new SaneException("Bad scan library format");
				}
				// The native side receives the assets directory, not the path of the .so file.
				int res = saneInitialize(assetsDir);
				if (res != 0) {
					Logger.debug("SaneNative", "error: SANE library not loaded");
					throw new SaneException("Error while scan library initialization");
				} else {
					libLoaded = true;
					setMaxBufferSize(4500000, 500000);
				}
			}
		}
	}

	public static int libStatus() {
		// getLibStatus is called only after loading, because calling an unbound native method
		// throws.
		return libLoaded ? getLibStatus() : LS_NOT_LOADED;
	}

	public static int[] imageParams() {
		synchronized (lock) {
			try {
				return getImageParams();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	static volatile boolean scanning = false;

	public static String extractIPfromSaneString(String saneString) {
		Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
		Matcher matcher = pattern.matcher(saneString);
		
		if (matcher.find()) {
			return matcher.group();
		} else {
			return null;
		}
	}

	public interface DeviceDiscoveryCallback {
		int onDevice(int seq, SANEDevice dev);
	}

	static DeviceDiscoveryCallback deviceCallback = null;

	/**
	 * Forwards to the callback stored by the last getDevices or getDevicesStep; with none stored
	 * it throws NullPointerException.
	 */
	public static int getDevicesCallback(int seq, SANEDevice dev) {
		return deviceCallback.onDevice(seq, dev);
	}

	private static int searchDevicesInternal() {
		Logger.debug("SaneNative", "extSearchDevices begin ");
		int result = 0;
		synchronized (lock){
			try {
				result = extGetDevices();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				// 11 is the same failure value the other int wrappers return when the native
				// method is missing.
				result = 11;
			}
		}
		Logger.debug("SaneNative", "extSearchDevices end");
		return result;
	}

	/**
	 * The callback is stored before the search starts, and the method returns 3 without searching
	 * while a bitmap scan is running.
	 */
	public static int getDevices(DeviceDiscoveryCallback handle) {
		if (!scanning) {
			deviceCallback = handle;
			return searchDevicesInternal();
		} else {
			return 3;
		}
	}

	private static int searchDevicesStepInternal() {
		Logger.debug("SaneNative", "extSearchDevicesStep begin ");
		int result = 0;
		synchronized (lock){
			try {
				result = extGetDevicesStep();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				result = 11;
			}
		}
		Logger.debug("SaneNative", "extSearchDevicesStep end");
		return result;
	}

	public static int getDevicesStep(DeviceDiscoveryCallback handle) {
		if (!scanning) {
			deviceCallback = handle;
			return searchDevicesStepInternal();
		} else {
			return 3;
		}
	}

	public static void resetDiscoveryStep() {
		Logger.debug("SaneNative", "resetDiscoveryStep begin ");
		synchronized (lock){
			try {
				resetDiscovery();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		Logger.debug("SaneNative", "resetDiscoveryStep end");
	}

	/**
	 * Returns null when the native method is unavailable.
	 */
	public static String[] searchDevices() {
		Logger.debug("SaneNative", "searchDevices begin");
		String[] result = null;
		synchronized (lock){
			try {
				result = getDevices();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		Logger.debug("SaneNative", "searchDevices end");
		return result;
	}

	/**
	 * Returns a native handle ≥ 0, −2 if this name is already open here, −1 if the native method
	 * is missing, or a negative native code, which is not recorded.
	 */
	public static int open(String name) {
		Logger.debug("SaneNative", "open begin: "+name);
		int result;
		// Checked before locking because isOpen calls name.equals.
		if (name == null) throw new NullPointerException("scan open device: deviceName is null");
		synchronized (lock){
			if (openDevices == null) {
				openDevices = new SparseArray<String>();
			}
			if (isOpen(name)) {
				result = -2;
			} else {
				try {
					result = saneOpen(name);
					if (result >= 0) {
						openDevices.put(result, name);
					}
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
					result = -1;
				}
			}
		}
		return result;
	}

	private static boolean isOpen(String name) {
		for (int i = 0; i < openDevices.size(); i++) {
			if (name.equals(openDevices.valueAt(i))) return true;
		}
		return false;
	}

	public static void close(int handle){
		Logger.debug("SaneNative", "close begin");
		synchronized (lock){
			try {
				saneClose(handle);
				if (openDevices != null)
				{
					// The entry is removed only after saneClose returns; if it throws
					// UnsatisfiedLinkError, the entry stays.
					openDevices.remove(handle);
				}
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		Logger.debug("SaneNative", "close end");
	}

	public static int optionDescription(int handle, int n, SaneOption d) {
		Logger.debug("SaneNative", "option Description begin");
		// 11 is returned when the native method is missing; that error is swallowed without
		// logging.
		int result = 11;
		synchronized (lock){
			try {
				result = getOptionDescription(handle, n, d);
			} catch (UnsatisfiedLinkError ex) {
			}
		}
		Logger.debug("SaneNative", "optionDescription end");
		return result;
	}

	public static int controlOption(int handle, int n, int action, byte[] ptr) {
		Logger.debug("SaneNative", "control option begin");
		int result = 11;
		synchronized (lock){
			try {
				result = SaneControlOption(handle, n, action, ptr);
			} catch (UnsatisfiedLinkError ex) {
			}
		}
		Logger.debug("SaneNative", "control option end");
		return result;
	}

	public static int getScanImageWidth() {
		return scanWidth;
	}

	public static int getScanImageHeight() {
		return scanHeight;
	}

	public static byte[] scan(int handle, int[] params) {
		Logger.debug("SaneNative", "scan begin");
		byte[] result = null;
		synchronized (lock){
			try {
				result = saneScan(handle, params);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		Logger.debug("SaneNative", "scan end");
		return result;
	}

	/**
	 * Sets scanning first so that discovery is refused, and the finally block clears it even if an
	 * exception is thrown. Returns null when Start or ScanImage returns a non-zero code, and
	 * getSaneError then gives that code.
	 */
	public static Bitmap scan(int handle, String[] fname){
		scanning = true;
		try {
		Logger.debug("SaneNative", "scan start");
		int res;
		Bitmap bitmap = null;

		res = Start(handle);
		if (res ==  0) {
			// The logs show params needs at least five entries: format, bytes per line, pixels per
			// line, lines and depth.
			int[] params = getParams(handle);
			scanWidth = params[2];
			scanHeight = params[3];

			Logger.debug("SaneNative", "IP_FORMAT = " + params[0]);
			Logger.debug("SaneNative", "IP_BYTES_PER_LINE = " + params[1]);
			Logger.debug("SaneNative", "IP_PIXELS_PER_LINE = " + params[2]);
			Logger.debug("SaneNative", "IP_LINES = " + params[3]);
			Logger.debug("SaneNative", "IP_DEPTH = " + params[4]);
			if (fname == null) {
				Logger.debug("SaneNative", "fname == null");
				// The bitmap uses 4 bytes per pixel, e.g. 2480×3508 pixels take 34,799,360 bytes.
				bitmap = Bitmap.createBitmap(params[2], params[3], Bitmap.Config.ARGB_8888);
			} else {
				Logger.debug("SaneNative", "fname != null");
			}
			res = ScanImage(handle, bitmap, fname, params);
			if (res == 0) {
				Logger.debug("SaneNative", "scan reading good");
			} else {
				bitmap = null;
				Logger.debug("SaneNative", "scan reading bad " + res);
			}
		}
		saneError = res;
		return bitmap;
		} finally {
			scanning = false;
		}
	}

	public static int getSaneError() {
		return saneError;
	}

	public static int wordSize() {
		// 11 is returned when the native method is missing.
		int result = 11;
		synchronized (lock){
			try {
				result = SaneWordSize();
			} catch (UnsatisfiedLinkError ex) {
			}
		}
		return result;
	}

	/**
	 * Truncates to 255 characters, so a 300-character string keeps its first 255.
	 */
	public static String getParam(String s) {
		if (s.length() > 255) {
			return new String(s.substring(0, 255));
		} else {
			return new String(s);
		}
	}

	public static Printer printerFromPID(String pid) {
		Logger.debug("TAG", "!!! Printer printerFromPID: " + pid);
		Printer printer = new Printer(9);
		printer.title = getParam(pid, "TITLE:", "|");
		printer.model = getParam(pid, "MODEL:", "|");

		String device = getParam(pid, null, "|");

		printer.addDiscoveredTransport(new SaneAddress(pid, device));
		printer.ids.add(pid);
		printer.owner = new UserInfo();
		printer.online = true;
		ScanDriver driver = new SaneScanDriver(
				getParam(pid, "VENDOR:", "|"),
				getParam(pid, "MODEL:", "|"));
		driver.setTransport(new TransportSANE(getParam(device, "sane://", "|"), device));
		printer.setDevice(driver);
		printer.capabilities = new Hashtable<>();
		return printer;
	}

	/**
	 * Builds the id before the check, and returns null, dropping the Printer, when allowedList is
	 * non-null and lacks the id.
	 */
	public static Printer printerFromDevice(SANEDevice device, Set<String> allowedList) {
		Logger.debug("TAG", "!!! printerFromDevice, " + device.name);
		Printer printer = new Printer(9);
		printer.title = new String(device.vendor+":"+device.name);
		printer.model = device.model;
		Logger.debug("DiscoverSANE", "founded "+printer.title);
		StringBuilder sb = new StringBuilder();
		{
			sb.append("sane://");
			sb.append(device.name);
			sb.append("|TITLE:");
			sb.append(printer.title);
			sb.append("|VENDOR:");
			sb.append(device.vendor);
			sb.append("|MODEL:");
			sb.append(printer.model);
			sb.append("|");
			sb.append(".scanner");
		}
		String pid = new String(sb);
		if (allowedList == null || allowedList.contains(pid)) {
			printer.addDiscoveredTransport(new SaneAddress(pid, "sane://" + device.name));
			printer.ids.add(pid);
			printer.owner = new UserInfo();
			printer.online = true;
			ScanDriver driver = new SaneScanDriver(device.vendor, device.model);
			driver.setTransport(new TransportSANE(device.name, "sane://" + device.name));
			printer.setDevice(driver);
			printer.capabilities = new Hashtable<>();
			return printer;
		} else {
			return null;
		}
	}

	/**
	 * Returns the text between prefix and the next suffix, or up to the end; a null prefix starts
	 * at 0, and a prefix that is not found gives null. For example, "a|TITLE:x|b" with "TITLE:"
	 * and "|" gives pos 2 and end 9, so the result is "x".
	 */
	public static String getParam(String pid, String prefix, String suffix) {
		int pos = 0;
		int len = 0;
		if (prefix != null) {
			pos = pid.indexOf(prefix);
			len = prefix.length();
		}
		if (pos >= 0) {
			int end = pid.indexOf(suffix, pos);
			if (end < 0) end = pid.length();
			return pid.substring(pos + len, end);
		} else {
			return null;
		}
	}

	/**
	 * LS_BAD_LIB_FORMAT and any other code give "UNKNOWN".
	 */
	static public String getLibStatusString(int status) {
		switch (status) {
			case LS_OK:
				return "LS_OK";
			case LS_NOT_LOADED:
				return "LS_NOT_LOADED";
			case LS_FUNCS_INIT_ERROR:
				return "LS_FUNCS_INIT_ERROR";
			case LS_SANE_INIT_ERROR:
				return "LS_SANE_INIT_ERROR";
			case LS_NOT_INSTALLED:
				return "LS_NOT_INSTALLED";
		}
		return "UNKNOWN";
	}

	static public ErrorDetail getJNIErrorDetail() {
		ErrorDetail ed = ErrorDetail.ERRDETAIL_SANEJNI_ERROR;
		try {
			// Falls back to ERRDETAIL_SANEJNI_ERROR only when the native method is missing.
			ed = ErrorDetail.values()[getErrorDetail()];
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
		}
		return ed;
	}

}
