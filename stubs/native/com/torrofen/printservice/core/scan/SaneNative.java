/*
 * Stands in for the project's core/scan/SaneNative (src/main/java), whose JNI library
 * lib/libsanejni.so is a SANE build downloaded at run time and cannot be had. It keeps the Java
 * logic of that class that callers use, and does the work of its native methods over the SANE
 * network protocol (saned, TCP): SANE_NET_INIT, GET_DEVICES, OPEN, GET_OPTION_DESCRIPTORS,
 * CONTROL_OPTION, GET_PARAMETERS, START with its data port, CANCEL, CLOSE and EXIT. The saned is
 * set by the system properties printservice.sane.host and printservice.sane.port (default
 * 127.0.0.1 and 6566). Buffers handed to callers keep the native layout: little-endian words and
 * zero-terminated strings.
 */
package com.torrofen.printservice.core.scan;

import android.content.Context;
import android.graphics.Bitmap;

import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.driver.SaneScanDriver;
import com.torrofen.printservice.core.driver.ScanDriver;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.devices.SaneAddress;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.util.Logger;
import com.torrofen.printservice.util.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SaneNative {
	private static int saneError;
	private static int scanWidth;
	private static int scanHeight;
	static volatile boolean libLoaded;
	/**
	 * The monitor that serializes calls, as around the native calls of the project's class.
	 */
	static volatile boolean[] lock = {true};
	private static Context appContext;
	public static final HashMap<String, Integer> localStrings = new HashMap<String, Integer>();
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

	public static final int LS_OK = 0;
	public static final int LS_NOT_LOADED = 1;

	public static Context getAppContext() {
		return appContext;
	}

	private static ScanMessageCallback scanHandle;

	static Map<Integer, String> openDevices = null;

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
	 * Connects to saned and says SANE_NET_INIT, only while the status is LS_NOT_LOADED. If that
	 * fails, libLoaded stays false, so the next call repeats the whole sequence. assetsDir (the
	 * downloaded library's folder) is not needed.
	 */
	public static void saneInit(String assetsDir, Context context) throws SaneException {
		synchronized (lock) {
			if (libStatus() == LS_NOT_LOADED) {
				appContext = context;
				int res = saneInitialize();
				if (res != 0) {
					Logger.debug("SaneNative", "error: saned not reached");
					throw new SaneException("Error while scan library initialization");
				} else {
					libLoaded = true;
				}
			}
		}
	}

	public static int libStatus() {
		return libLoaded ? LS_OK : LS_NOT_LOADED;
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

	/**
	 * Gets each device saned offers, with its sequence number; a return of 0 stops the search.
	 */
	public interface DeviceDiscoveryCallback {
		int onDevice(int seq, SANEDevice dev);
	}

	/**
	 * Returns 3 while a bitmap scan is running, otherwise the SANE status of the search (0 is
	 * success).
	 */
	public static int getDevices(DeviceDiscoveryCallback handle) {
		if (scanning) {
			return 3;
		}
		List<SANEDevice> devices = new ArrayList<SANEDevice>();
		int result;
		synchronized (lock) {
			result = extGetDevices(devices);
		}
		for (int i = 0; i < devices.size(); i++) {
			if (handle.onDevice(i, devices.get(i)) == 0) {
				break;
			}
		}
		return result;
	}

	/**
	 * Returns a handle of 0 or more, -2 if the name is already open and -1 if saned refuses it;
	 * throws for a null name.
	 */
	public static int open(String name) {
		Logger.debug("SaneNative", "open begin: "+name);
		int result;
		if (name == null) throw new NullPointerException("scan open device: deviceName is null");
		synchronized (lock) {
			if (openDevices == null) {
				openDevices = new HashMap<Integer, String>();
			}
			if (openDevices.containsValue(name)) {
				result = -2;
			} else {
				result = saneOpen(name);
				if (result >= 0) {
					openDevices.put(result, name);
				}
			}
		}
		return result;
	}

	public static void close(int handle) {
		synchronized (lock) {
			if (openDevices != null && openDevices.remove(handle) != null) {
				saneClose(handle);
			}
		}
	}

	public static int optionDescription(int handle, int n, SaneOption d) {
		synchronized (lock) {
			return getOptionDescription(handle, n, d);
		}
	}

	public static int controlOption(int handle, int n, int action, byte[] ptr) {
		synchronized (lock) {
			return SaneControlOption(handle, n, action, ptr);
		}
	}

	public static int getScanImageWidth() {
		return scanWidth;
	}

	public static int getScanImageHeight() {
		return scanHeight;
	}

	/**
	 * The params are format, bytes per line, pixels per line, lines and depth. With a null fname
	 * the image fills an ARGB bitmap of pixels per line x lines; otherwise it is written to the
	 * first file name (JPEG for .jpg/.jpeg, PNG otherwise) and null is returned. Any failure
	 * returns null and stores the SANE status for getSaneError.
	 */
	public static Bitmap scan(int handle, String[] fname) {
		scanning = true;
		int res;
		Bitmap bitmap = null;
		res = Start(handle);
		if (res == 0) {
			int[] params = getParams(handle);
			res = params[5];
			if (res == 0) {
				scanWidth = params[2];
				scanHeight = params[3];
				Logger.debug("SaneNative", "IP_FORMAT = " + params[0] + ", IP_BYTES_PER_LINE = " + params[1]
						+ ", IP_PIXELS_PER_LINE = " + params[2] + ", IP_LINES = " + params[3] + ", IP_DEPTH = " + params[4]);
				if (fname == null) {
					bitmap = Bitmap.createBitmap(params[2], params[3], Bitmap.Config.ARGB_8888);
				}
				res = ScanImage(handle, bitmap, fname, params);
				if (res != 0) {
					bitmap = null;
					Logger.debug("SaneNative", "scan reading bad " + res);
				}
			}
		}
		saneError = res;
		scanning = false;
		return bitmap;
	}

	public static int getSaneError() {
		return saneError;
	}

	public static int wordSize() {
		return 4;
	}

	public static Printer printerFromPID(String pid) {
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
	 * Returns null when allowedList is given and does not contain the built pid.
	 */
	public static Printer printerFromDevice(SANEDevice device, Set<String> allowedList) {
		Printer printer = new Printer(9);
		printer.title = new String(device.vendor+":"+device.name);
		printer.model = device.model;
		String pid = "sane://" + device.name + "|TITLE:" + printer.title + "|VENDOR:" + device.vendor
				+ "|MODEL:" + printer.model + "|" + ".scanner";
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

	// ---- what the native library did, over the SANE network protocol ----

	private static final int NET_INIT = 0, NET_GET_DEVICES = 1, NET_OPEN = 2, NET_CLOSE = 3,
			NET_GET_OPTION_DESCRIPTORS = 4, NET_CONTROL_OPTION = 5, NET_GET_PARAMETERS = 6, NET_START = 7,
			NET_CANCEL = 8, NET_EXIT = 10;
	private static final int STATUS_CANCELLED = 2, STATUS_INVAL = 4, STATUS_EOF = 5, STATUS_IO_ERROR = 9,
			STATUS_ACCESS_DENIED = 11;
	private static final int TYPE_BOOL = 0, TYPE_INT = 1, TYPE_FIXED = 2, TYPE_STRING = 3;
	private static final int INFO_RELOAD_OPTIONS = 2;

	private static Socket control;
	private static DataInputStream in;
	private static DataOutputStream out;
	/** Serializes the request and reply pairs on the control connection. */
	private static final Object wire = new Object();
	private static final Map<Integer, List<OptionDescriptor>> descriptors = new HashMap<Integer, List<OptionDescriptor>>();
	private static final Map<Integer, Socket> dataSockets = new HashMap<Integer, Socket>();
	private static final Map<Integer, Integer> byteOrders = new HashMap<Integer, Integer>();

	private static class OptionDescriptor {
		String name, title, desc;
		int type, unit, size, cap, constraintType;
		List<byte[]> constraints = new ArrayList<byte[]>();
	}

	static String saneHost() {
		return System.getProperty("printservice.sane.host", "127.0.0.1");
	}

	static int sanePort() {
		return Integer.parseInt(System.getProperty("printservice.sane.port", "6566"));
	}

	private static int saneInitialize() {
		synchronized (wire) {
			disconnect();
			try {
				control = new Socket();
				control.connect(new InetSocketAddress(saneHost(), sanePort()), 10000);
				control.setSoTimeout(120000);
				in = new DataInputStream(control.getInputStream());
				out = new DataOutputStream(control.getOutputStream());
				out.writeInt(NET_INIT);
				out.writeInt((1 << 24) | 3); // SANE_VERSION_CODE(1, 0, 3)
				writeString(System.getProperty("user.name", "printservice"));
				out.flush();
				int status = in.readInt();
				in.readInt(); // saned's version code
				if (status != 0) {
					disconnect();
				}
				return status;
			} catch (IOException e) {
				Logger.debug("SaneNative", "saned " + saneHost() + ":" + sanePort() + ": " + e);
				disconnect();
				return STATUS_IO_ERROR;
			}
		}
	}

	/**
	 * Drops the connection; the status returns to LS_NOT_LOADED so that saneInit connects again.
	 */
	private static void disconnect() {
		synchronized (wire) {
			// a control whose connect failed has no streams of its own, and Java closed it
			if (control != null && control.isConnected()) {
				try {
					out.writeInt(NET_EXIT);
					out.flush();
				} catch (IOException e) {
				}
				try {
					control.close();
				} catch (IOException e) {
				}
			}
			control = null;
			libLoaded = false;
			descriptors.clear();
			if (openDevices != null) {
				openDevices.clear();
			}
		}
	}

	private static void writeString(String s) throws IOException {
		if (s == null) {
			out.writeInt(0);
		} else {
			byte[] b = s.getBytes("UTF-8");
			out.writeInt(b.length + 1);
			out.write(b);
			out.write(0);
		}
	}

	/** A string as sent, with its terminator, or null for a null string. */
	private static byte[] readStringBytes() throws IOException {
		int len = in.readInt();
		if (len <= 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private static String readString() throws IOException {
		byte[] b = readStringBytes();
		if (b == null) {
			return null;
		}
		int end = 0;
		while (end < b.length && b[end] != 0) {
			end++;
		}
		return new String(b, 0, end, "UTF-8");
	}

	private static byte[] wordLE(int w) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(w).array();
	}

	private static int extGetDevices(List<SANEDevice> devices) {
		synchronized (wire) {
			if (control == null) {
				return STATUS_IO_ERROR;
			}
			try {
				out.writeInt(NET_GET_DEVICES);
				out.flush();
				int status = in.readInt();
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					if (in.readInt() == 0) {
						String name = readString();
						String vendor = readString();
						String model = readString();
						String type = readString();
						devices.add(new SANEDevice(name, vendor, model, type));
					}
				}
				return status;
			} catch (IOException e) {
				disconnect();
				return STATUS_IO_ERROR;
			}
		}
	}

	private static int saneOpen(String name) {
		synchronized (wire) {
			if (control == null) {
				return -1;
			}
			try {
				out.writeInt(NET_OPEN);
				writeString(name);
				out.flush();
				int status = in.readInt();
				int handle = in.readInt();
				String resource = readString();
				if (resource != null && resource.length() > 0) {
					// saned asks for a password, which this program has no place for
					disconnect();
					return -1;
				}
				return status == 0 ? handle : -1;
			} catch (IOException e) {
				disconnect();
				return -1;
			}
		}
	}

	private static void saneClose(int handle) {
		synchronized (wire) {
			descriptors.remove(handle);
			closeData(handle);
			if (control == null) {
				return;
			}
			try {
				out.writeInt(NET_CLOSE);
				out.writeInt(handle);
				out.flush();
				in.readInt();
			} catch (IOException e) {
				disconnect();
			}
		}
	}

	private static List<OptionDescriptor> optionDescriptors(int handle) throws IOException {
		List<OptionDescriptor> list = descriptors.get(handle);
		if (list != null) {
			return list;
		}
		out.writeInt(NET_GET_OPTION_DESCRIPTORS);
		out.writeInt(handle);
		out.flush();
		int n = in.readInt();
		list = new ArrayList<OptionDescriptor>();
		for (int i = 0; i < n; i++) {
			if (in.readInt() != 0) {
				list.add(null);
				continue;
			}
			OptionDescriptor d = new OptionDescriptor();
			d.name = readString();
			d.title = readString();
			d.desc = readString();
			d.type = in.readInt();
			d.unit = in.readInt();
			d.size = in.readInt();
			d.cap = in.readInt();
			d.constraintType = in.readInt();
			switch (d.constraintType) {
			case 1:
				if (in.readInt() == 0) {
					int min = in.readInt();
					int max = in.readInt();
					int quant = in.readInt();
					// the native side listed a range as max, min and quant
					d.constraints.add(wordLE(max));
					d.constraints.add(wordLE(min));
					d.constraints.add(wordLE(quant));
				}
				break;
			case 2: {
				int len = in.readInt();
				for (int j = 0; j < len; j++) {
					int w = in.readInt();
					if (j > 0) { // the first word is the count
						d.constraints.add(wordLE(w));
					}
				}
				break;
			}
			case 3: {
				int len = in.readInt();
				for (int j = 0; j < len; j++) {
					byte[] s = readStringBytes();
					if (s != null) {
						d.constraints.add(s);
					}
				}
				break;
			}
			}
			list.add(d);
		}
		descriptors.put(handle, list);
		return list;
	}

	private static int getOptionDescription(int handle, int n, SaneOption opt) {
		synchronized (wire) {
			if (control == null) {
				return STATUS_IO_ERROR;
			}
			OptionDescriptor d;
			try {
				List<OptionDescriptor> list = optionDescriptors(handle);
				if (n < 0 || n >= list.size() || list.get(n) == null) {
					return STATUS_INVAL;
				}
				d = list.get(n);
			} catch (IOException e) {
				disconnect();
				return STATUS_IO_ERROR;
			}
			opt.setOptionDescriptor(d.name, d.title, d.desc, (byte) d.type, (byte) d.unit, d.size, d.cap,
					(byte) d.constraintType, d.constraints.size());
			for (int i = 0; i < d.constraints.size(); i++) {
				opt.setConstraint(i, d.constraints.get(i));
			}
			return 0;
		}
	}

	/**
	 * Action 0 reads the value into ptr, 1 sets it from ptr (and puts back what the device took), 2
	 * sets it automatically. Returns the SANE status.
	 */
	private static int SaneControlOption(int handle, int n, int action, byte[] ptr) {
		synchronized (wire) {
			if (control == null) {
				return STATUS_IO_ERROR;
			}
			try {
				List<OptionDescriptor> list = optionDescriptors(handle);
				if (n < 0 || n >= list.size() || list.get(n) == null) {
					return STATUS_INVAL;
				}
				OptionDescriptor d = list.get(n);
				out.writeInt(NET_CONTROL_OPTION);
				out.writeInt(handle);
				out.writeInt(n);
				out.writeInt(action);
				if (action != 2) {
					out.writeInt(d.type);
					if (d.type == TYPE_BOOL || d.type == TYPE_INT || d.type == TYPE_FIXED) {
						out.writeInt(d.size);
						out.writeInt(d.size / 4);
						ByteBuffer value = ByteBuffer.wrap(ptr).order(ByteOrder.LITTLE_ENDIAN);
						for (int i = 0; i < d.size / 4; i++) {
							out.writeInt(i * 4 + 4 <= ptr.length ? value.getInt(i * 4) : 0);
						}
					} else if (d.type == TYPE_STRING) {
						out.writeInt(d.size);
						out.writeInt(d.size);
						byte[] s = new byte[d.size];
						System.arraycopy(ptr, 0, s, 0, Math.min(ptr.length, d.size - 1));
						out.write(s);
					} else {
						out.writeInt(0);
						out.writeInt(0);
					}
				}
				out.flush();
				int status = in.readInt();
				int info = in.readInt();
				int valueType = in.readInt();
				in.readInt(); // value size
				int len = in.readInt();
				byte[] value;
				if (valueType == TYPE_STRING) {
					value = new byte[len];
					in.readFully(value);
				} else if (valueType == TYPE_BOOL || valueType == TYPE_INT || valueType == TYPE_FIXED) {
					ByteBuffer words = ByteBuffer.allocate(len * 4).order(ByteOrder.LITTLE_ENDIAN);
					for (int i = 0; i < len; i++) {
						words.putInt(in.readInt());
					}
					value = words.array();
				} else {
					value = new byte[0];
				}
				String resource = readString();
				if (resource != null && resource.length() > 0) {
					disconnect();
					return STATUS_ACCESS_DENIED;
				}
				if ((info & INFO_RELOAD_OPTIONS) != 0) {
					descriptors.remove(handle);
				}
				if (status == 0 && action != 2 && ptr != null) {
					System.arraycopy(value, 0, ptr, 0, Math.min(value.length, ptr.length));
				}
				return status;
			} catch (IOException e) {
				disconnect();
				return STATUS_IO_ERROR;
			}
		}
	}

	/**
	 * SANE_NET_START, then the data connection to the port saned names.
	 */
	private static int Start(int handle) {
		synchronized (wire) {
			if (control == null) {
				return STATUS_IO_ERROR;
			}
			try {
				out.writeInt(NET_START);
				out.writeInt(handle);
				out.flush();
				int status = in.readInt();
				int port = in.readInt();
				int byteOrder = in.readInt();
				String resource = readString();
				if (resource != null && resource.length() > 0) {
					disconnect();
					return STATUS_ACCESS_DENIED;
				}
				if (status != 0) {
					return status;
				}
				closeData(handle);
				Socket data = new Socket();
				data.connect(new InetSocketAddress(saneHost(), port), 10000);
				data.setSoTimeout(120000);
				dataSockets.put(handle, data);
				byteOrders.put(handle, byteOrder);
				return 0;
			} catch (IOException e) {
				disconnect();
				return STATUS_IO_ERROR;
			}
		}
	}

	/**
	 * Format, bytes per line, pixels per line, lines, depth, then the status and last-frame flag.
	 */
	private static int[] getParams(int handle) {
		synchronized (wire) {
			int[] params = new int[7];
			params[5] = STATUS_IO_ERROR;
			if (control == null) {
				return params;
			}
			try {
				out.writeInt(NET_GET_PARAMETERS);
				out.writeInt(handle);
				out.flush();
				params[5] = in.readInt();
				params[0] = in.readInt();
				params[6] = in.readInt();
				params[1] = in.readInt();
				params[2] = in.readInt();
				params[3] = in.readInt();
				params[4] = in.readInt();
			} catch (IOException e) {
				disconnect();
			}
			return params;
		}
	}

	private static void cancel(int handle) {
		synchronized (wire) {
			if (control == null) {
				return;
			}
			try {
				out.writeInt(NET_CANCEL);
				out.writeInt(handle);
				out.flush();
				in.readInt();
			} catch (IOException e) {
				disconnect();
			}
		}
	}

	private static void closeData(int handle) {
		Socket data = dataSockets.remove(handle);
		if (data != null) {
			try {
				data.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the frames of one page from the data connection (a red, green and blue frame each
	 * start anew), reporting progress as (bytes needed, bytes received, 0); the callback can
	 * cancel. Fills bitmap, or writes the page to fname[0].
	 */
	private static int ScanImage(int handle, Bitmap bitmap, String[] fname, int[] params) {
		int width = params[2];
		int[] pixels = null;
		int lines = 0;
		while (true) {
			int format = params[0];
			int bpl = params[1];
			int depth = params[4];
			byte[] frame;
			int status;
			boolean bigEndian;
			try {
				Socket data;
				synchronized (wire) {
					data = dataSockets.get(handle);
					bigEndian = Integer.valueOf(0x4321).equals(byteOrders.get(handle));
				}
				DataInputStream din = new DataInputStream(data.getInputStream());
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				int needed = params[3] > 0 ? bpl * params[3] : 0;
				while (true) {
					int len = din.readInt();
					if (len == -1) {
						status = din.readUnsignedByte();
						break;
					}
					byte[] chunk = new byte[len];
					din.readFully(chunk);
					received.write(chunk);
					if (!scanMsg(needed, received.size(), 0)) {
						cancel(handle);
						closeData(handle);
						return STATUS_CANCELLED;
					}
				}
				frame = received.toByteArray();
			} catch (IOException e) {
				closeData(handle);
				return STATUS_IO_ERROR;
			}
			closeData(handle);
			if (status != STATUS_EOF) {
				cancel(handle);
				return status;
			}
			if (bpl <= 0) {
				cancel(handle);
				return STATUS_INVAL;
			}
			if (pixels == null) {
				lines = frame.length / bpl;
				pixels = new int[width * lines];
				java.util.Arrays.fill(pixels, 0xff000000);
			}
			for (int y = 0; y < lines && (y + 1) * bpl <= frame.length; y++) {
				for (int x = 0; x < width; x++) {
					int p = y * width + x;
					if (format == 1) {
						int r = sample(frame, y * bpl, x * 3, depth, bigEndian);
						int g = sample(frame, y * bpl, x * 3 + 1, depth, bigEndian);
						int b = sample(frame, y * bpl, x * 3 + 2, depth, bigEndian);
						pixels[p] = 0xff000000 | (r << 16) | (g << 8) | b;
					} else {
						int v = sample(frame, y * bpl, x, depth, bigEndian);
						if (format == 0) {
							pixels[p] = 0xff000000 | (v << 16) | (v << 8) | v;
						} else {
							int shift = format == 2 ? 16 : format == 3 ? 8 : 0;
							pixels[p] = (pixels[p] & ~(0xff << shift)) | (v << shift);
						}
					}
				}
			}
			if (params[6] != 0) {
				break;
			}
			status = Start(handle);
			if (status != 0) {
				return status;
			}
			params = getParams(handle);
			if (params[5] != 0) {
				return params[5];
			}
		}
		cancel(handle); // ends the scan, as a frontend does after the last frame
		if (bitmap != null) {
			bitmap.setPixels(pixels, 0, width, 0, 0, width, Math.min(lines, bitmap.getHeight()));
			return 0;
		}
		if (fname == null || fname.length == 0) {
			return 0;
		}
		scanHeight = lines;
		try {
			OutputStream file = new FileOutputStream(fname[0]);
			try {
				String lower = fname[0].toLowerCase();
				if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
					Bitmap page = Bitmap.createBitmap(pixels, width, lines, Bitmap.Config.ARGB_8888);
					page.compress(Bitmap.CompressFormat.JPEG, 95, file);
				} else {
					writePng(file, pixels, width, lines);
				}
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return STATUS_IO_ERROR;
		}
		return 0;
	}

	/** One sample scaled to 0..255; a set bit of a 1-bit line-art sample is black. */
	private static int sample(byte[] frame, int lineStart, int index, int depth, boolean bigEndian) {
		if (depth == 1) {
			int bit = (frame[lineStart + index / 8] >> (7 - index % 8)) & 1;
			return bit != 0 ? 0 : 255;
		} else if (depth == 16) {
			int o = lineStart + index * 2;
			return (bigEndian ? frame[o] : frame[o + 1]) & 0xff;
		}
		return frame[lineStart + index] & 0xff;
	}

	private static void writePng(OutputStream file, int[] pixels, int width, int height) throws IOException {
		DataOutputStream png = new DataOutputStream(file);
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteBuffer header = ByteBuffer.allocate(13);
		header.putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
		writeChunk(png, "IHDR", header.array());
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(idat);
		byte[] row = new byte[1 + width * 3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				row[1 + x * 3] = (byte) (c >> 16);
				row[2 + x * 3] = (byte) (c >> 8);
				row[3 + x * 3] = (byte) c;
			}
			z.write(row);
		}
		z.finish();
		writeChunk(png, "IDAT", idat.toByteArray());
		writeChunk(png, "IEND", new byte[0]);
		png.flush();
	}

	private static void writeChunk(DataOutputStream png, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		png.writeInt(data.length);
		png.write(t);
		png.write(data);
		png.writeInt((int) crc.getValue());
	}
}
