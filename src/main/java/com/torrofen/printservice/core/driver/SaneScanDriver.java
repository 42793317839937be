/*
 * Drives a scanner through the native SaneNative layer. isReady opens the device, reads a fixed
 * set of options into a map and closes it again. startScan and startPreview each start a
 * ScanThread that reopens the device, sets the preview and resolution options, commits the option
 * values, scans into the given files and may decode a downsampled bitmap. The thread posts
 * progress (what=2), bitmap (what=1) and completion (what=3) messages to a main-looper handler,
 * which forwards them to the listener. A static scanInProgress flag rejects new scans until the
 * thread or handler clears it.
 */
package com.torrofen.printservice.core.driver;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanDevice;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaneScanDriver extends ScanDriver {
	/**
	 * Static, so the flag is shared by every driver instance in the process: while any instance is
	 * scanning, startScan and startPreview on all of them return false.
	 */
	private static volatile boolean scanInProgress = false;
	/**
	 * Null until readOptions succeeds, and resetOptions sets it back to null; setOption and
	 * getOption iterate it without a null check, so isReady must have returned true first.
	 */
	volatile Map<String, SaneOption> options;	
	private ScanListener listener = null;
	private ScanThread scanThread = null;
	String connectionString;
	String deviceName;

	public SaneScanDriver(String name, String connectionString) {
		resetOptions();
		this.deviceName = name;
		this.connectionString = connectionString;
	}

	/**
	 * Returns 0 when the options were read, and 1 when open fails or anything throws; the handle
	 * is closed in finally on every path, including when open returned a negative handle.
	 */
	private int readOptions() {
		int handle = -1;
		// Only options whose id is in this list end up in the map; every other device option is
		// skipped.
		String[] optionsNames = {"resolution", "preview", "tl-x", "tl-y", "br-x", "br-y", "mode", "depth" };
		List<String> selectedOptions = Arrays.asList(optionsNames);
		Set<String> optionsSet = new HashSet<String>(selectedOptions);
		int retval = 1;
		try {
			// skip the 7-character prefix of the connection string
			String connString = getTransport().getConnectionString().substring(7);
			PrinterStorage.log("TAG",
					"!!! getOptionsThread open device, connString="
							+ connString + ", transport=" + getTransport().getClass().getSimpleName()
							+ ", connectionString=" + getTransport().getConnectionString());
			handle = SaneNative.open(connString);
			PrinterStorage.log("TAG", " getOptionsThread post open device");
			if (handle < 0) {
				PrinterStorage.log("TAG", " open error "+handle);
				return 1;
			}
			PrinterStorage.log("TAG", " read options "+handle);
			// Option 0's value is read as the option count; the loop then visits indices 1 to
			// optCount-2, so for a count of 10 it initialises options 1 through 8.
			SaneOption optionZero = new SaneOption();
			optionZero.initOption(handle, 0, optionZero);
			optionZero.readValue(handle);
			int optCount = Integer.parseInt(optionZero.getValue().getId());
			Map<String, SaneOption> optionsMap = new HashMap<String, SaneOption>();
			prepareOptions();
			for (int i = 1; i < optCount - 1; i++) {
				SaneOption option = new SaneOption();
				option.initOption(handle, i, option);
				if (!optionsSet.contains(option.getId())) {
					continue;
				}
				if (option.getId().equals("resolution")) {
					// The minimum computed here is not stored; the call has no effect on the
					// option.
					getMinConstraint(option);
				}
				// Options whose value cannot be read are left out of the map.
				int success = option.readValue(handle);
				if (success != 0) {
					continue;
				}
				// getDeviceName returns the connection string, so this matches when the connection
				// string contains "pixma". For a list 75,150,300,600,1200,2400 the loop marks 2400
				// and 1200 as exceptions and stops at 600.
				if (getDeviceName().contains("pixma") && option.getId().equals("resolution")) {
					if (option.getConstraint_type() == SaneOption.CONSTRAINT_WORD_LIST || option.getConstraint_type() == SaneOption.CONSTRAINT_STRING_LIST) {
						// exclude the resolutions of 1200 and above from the end of the list
						for (int j = option.getConstraintCount() - 1; j >= 0; j--) {
							if (Integer.valueOf(option.getConstraint(j).getId()) < 1200)
								break;
							option.addConstraintException(option.getConstraint(j).getId());
						}
					} else {
						PrinterStorage.log("TAG", "!!! resolution option constraints is not list");
					}
				} 
				optionsMap.put(option.getId(), option);
			}
			// The whole map is published in one assignment, so readers of the volatile field see
			// either the old map or the complete new one.
			this.options = optionsMap;
			retval = 0;
			PrinterStorage.log("TAG", " get options ok "+handle);
		} catch (Exception e) {
			PrinterStorage.log("TAG", " get options error "+handle);
			e.printStackTrace();
		} finally {
			SaneNative.close(handle);

		}
		return retval;
	}
	private void prepareOptions() {
	}

	private void resetOptions() {
		this.options = null;
		prepareOptions();
	}

	@Override
	public boolean startPreview(final ScanListener listener, final String[] fileNames, int scaleX, int scaleY, boolean saveOnDevice) {
		if (listener == null || scanInProgress) {
			return false;
		}
		this.listener = listener;
		scanThread = new ScanThread(messageHandler, fileNames, true, scaleX, scaleY, saveOnDevice);
		scanThread.start();
		scanInProgress = true;
		return true;
	}

	@Override
	public String getDeviceName() {
		return new String(connectionString);
	}

	@Override
	public List<ScanDevice> listDevices() {
		if (options == null) {
			return null;
		}
		List<ScanDevice> allDevices = new ArrayList<ScanDevice>();
		for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
			allDevices.add(entry.getValue());
		}
		return allDevices;
	}

	@Override
	public String getLabel() {
		return new String(deviceName);
	}

	@Override
	public boolean isReady() {
		return readOptions() == 0;
	}
	/**
	 * Range constraints return the entry at index 1. Word lists return the smallest entry, parsed
	 * as int when the option type is 1 and as float otherwise: [300, 75, 150] gives "75" or
	 * "75.0". Any other constraint type gives null.
	 */
	private static String getMinConstraint(SaneOption option) {
		String constr;
		switch (option.getConstraint_type()) {
		case SaneOption.CONSTRAINT_RANGE:
			constr = option.getConstraint(1).getId();
			break;
		case SaneOption.CONSTRAINT_WORD_LIST:
			if (option.getType() == 1) {
				int c = Integer.parseInt(option.getConstraint(0).getId());
				for (int i = 1; i < option.getConstraintCount(); i++) {
					int val = Integer.parseInt(option.getConstraint(i).getId());
					if (c > val) {
						c = val;
					}
				}
				constr = String.valueOf(c);
				break;				
			}
			float f = Float.parseFloat(option.getConstraint(0).getId());
			for (int i = 1; i < option.getConstraintCount(); i++) {
				float val = Float.parseFloat(option.getConstraint(i).getId());
				if (f > val) {
					f = val;
				}
			}
			constr = String.valueOf(f);
			break;
		default:
			constr = null;
		}
		return constr;
	}

	public SaneOption findOption(String name) {
		return options != null ? options.get(name) : null;
	}

	@Override
	public String getDescription() {
		return new String(getTransport().getConnectionString());
	}

	@Override
	public boolean setOption(String id, Parameter param) throws SaneNative.SaneException {
		// Matches on getID rather than getId; returns true once the value is set, and false when
		// no option matches or the value cannot be encoded.
		for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
			if (entry.getValue().getID().equals(id)) {
				SaneOption option = entry.getValue();
				try {
					option.SetValue(param.getId());
				} catch (UnsupportedEncodingException e) {
					// a value that cannot be encoded for the device is not set
					return false;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean startScan(final ScanListener listener, final String[] fileNames, int scaleX, int scaleY,
			boolean previewEnabled) {
		if (listener == null || scanInProgress) {
			return false;
		}
		this.listener = listener;
		scanThread = new ScanThread(messageHandler, fileNames, false, scaleX, scaleY, previewEnabled);
		scanThread.start();
		scanInProgress = true;
		return true;
	}

	@Override
	public Parameter getOption(String name) {
		for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
			if (entry.getValue().getId().equals(name)) {
				return entry.getValue().getScannerOptionValue();
			}
		}
		return null;
	}

	@Override
	public void init() {
		// This only sets a flag: the progress callback returns continueScan to the native layer on
		// each progress report.
		if (scanThread != null) {
			scanThread.continueScan = false;
		}
		PrinterStorage.log("TAG", "set continuescan = false");
	}

	private class ScanThread extends Thread {
		private volatile Handler resultHandler;
		private String[] fileNames;
		public volatile boolean continueScan = true;
		boolean preview;
		int scaleX,scaleY;
		boolean previewEnabled;
		public ScanThread(final Handler resultHandler, final String[] fileNames, boolean preview, int scaleX, int scaleY, boolean previewEnabled) {
			this.resultHandler = resultHandler;
			this.fileNames = fileNames;
			this.preview = preview;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.previewEnabled = previewEnabled;
		}
		private class ScanProgressCallback implements SaneNative.ScanMessageCallback {

			@Override
			public boolean onScanMessage(int needed, int received, int error) {
				// Reports with error -1 are not forwarded to the handler; every report still
				// returns the current continueScan.
				if (error != -1) {
					Message msg = ScanThread.this.resultHandler.obtainMessage();
					msg.what = 2;
					PrinterStorage.log("TAG", " ScanDriverSane.SaneHandle.scanMessage, needed=" + needed + " , received=" + received + " , error=" + error + ", continueScan=" + continueScan);
					Bundle bundle = new Bundle(3);
					bundle.putInt("needed", needed);
					bundle.putInt("recvd", received);
					bundle.putInt("error", error);
					msg.setData(bundle);
					ScanThread.this.resultHandler.sendMessage(msg);
				}
				return continueScan;
			}
		}
		@Override
		public void run() {
				Looper.prepare();
				PrinterStorage.log("TAG", "  THREAD SCAN RUN");
				String fileName = null;
				boolean scanStarted = false;
				SaneNative.setScanHandle(new ScanProgressCallback());
				// Drops the same 7-character prefix as readOptions before opening.
				String deviceId = getTransport().getConnectionString().substring(7);
				PrinterStorage.log("TAG", "try open deviceID " +deviceId);
				int oh = SaneNative.open(deviceId);
				try {
					if (oh >= 0) {
						PrinterStorage.log("TAG", "try starts");
						SaneOption resolutionOption = (SaneOption) findOption("resolution");
						SaneOption previewOption = (SaneOption) findOption("preview");
						String resolution = null;
						if (resolutionOption != null) {
							// The chosen resolution is copied here so it can be restored after the
							// preview has lowered it.
							resolution = new String(resolutionOption.getScannerOptionValue().getId());
						}
						if (preview) {
							// preview is scanned at the lowest resolution
							if (resolutionOption != null) {
								resolutionOption.SetValue(resolutionOption.getMinConstraintValue().getId());
								resolutionOption.SetValue(resolutionOption.getValue().getId());
								setOption(resolutionOption.getId(), resolutionOption.getScannerOptionValue());
							}
							if (previewOption != null) {
								previewOption.SetValue("true");
								setOption(previewOption.getId(), previewOption.getScannerOptionValue());
							}
						} else {
							if (previewOption != null) {
								previewOption.SetValue("false");
								setOption(previewOption.getId(), previewOption.getScannerOptionValue());
							}
						}
						// If options were never read the thread returns without scanning; finally
						// still runs and reports error 9 because scanStarted is false.
						if (options == null) {
							return;
						}
						// Every option in the map is written to the open handle before the scan
						// starts, so preview and resolution changes made above take effect.
						for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
							PrinterStorage.log("TAG", " commit value = " + entry.getValue().getValue(0));
							entry.getValue().commitValue(oh);
						}
						// restore the previously selected resolution
						if (resolutionOption != null) {
							resolutionOption.SetValue(resolution);
							setOption(resolutionOption.getId(), resolutionOption.getScannerOptionValue());
						}
						scanStarted = true;
						SaneNative.scan(oh, fileNames);
						// The first file name that exists on disk after the scan is the one
						// reported to the listener.
						for (String fileNamePrev : fileNames) {
							if (new File(fileNamePrev).exists()) {
								fileName = fileNamePrev;
								break;
							}
						}
						PrinterStorage.log("TAG", " continueScan = " + continueScan);
						if ((SaneNative.getSaneError() == 0) && (continueScan) && (previewEnabled)) {
							// With a 2480x3508 image and scale 600x800, both quotients are 4, so
							// inSampleSize doubles 1, 2, 4 and stops at 4; a factor of 5 would
							// give 8. Integer division means a zero scaleX or scaleY throws here,
							// and the generic catch handles it.
							int scaleFactor = Math.max(SaneNative.getScanImageWidth() / scaleX, SaneNative.getScanImageHeight() / scaleY);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 1;
							while (options.inSampleSize < scaleFactor) {
								options.inSampleSize *= 2;
							}
							boolean retry = true;
							Bitmap bitmap = null;
							int count = 5;
							// Up to five attempts, retried only when decoding throws; a preview
							// file is deleted right after it is decoded.
							while ((retry) && (count > 0)) {
								try {
									bitmap = BitmapFactory.decodeFile(fileName, options);
									try {
										if (preview) {
											new File(fileName).delete();
										}
									} catch (Exception e) {
									}
									retry = false;
								} catch (Exception e) {
									// decoding failed, try again
								}
								count--;
							}
							// The bitmap may be null if every attempt threw or the file could not
							// be decoded.
							Message msg = this.resultHandler.obtainMessage();
							msg.what = 1;
							msg.obj = bitmap;
							PrinterStorage.log("TAG", " send preview message");
							this.resultHandler.sendMessage(msg);
						}
					}
				} catch (SaneNative.SaneException se) {
					PrinterStorage.log("TAG", " SaneException");
					se.printStackTrace();
				} catch (UnsupportedEncodingException uee) {
					PrinterStorage.log("TAG", " UnsupportedEncodingException");
					uee.printStackTrace();
				} catch (Exception e) {
					PrinterStorage.log("TAG", " Exception");
					e.printStackTrace();
				} finally {
					PrinterStorage.log("TAG", " thread scan run finally");
					SaneNative.close(oh);
					// Clearing both flags here lets a new scan start even if the completion
					// message is never handled. The error is 9 when open failed or the scan never
					// started, otherwise the native error code.
					continueScan = false;
					scanInProgress = false;
					Message msg = this.resultHandler.obtainMessage();
					msg.what = 3;
					Bundle bundle = new Bundle(2);
					bundle.putInt("error", oh < 0 || !scanStarted ? 9 : SaneNative.getSaneError());
					bundle.putString("fname", fileName);
					msg.setData(bundle);
					this.resultHandler.sendMessage(msg);
				}
		}
	}

	/**
	 * Bound to the main looper, so every listener callback runs on the main thread, whichever
	 * thread posted the message.
	 */
	final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					Bundle bundle = msg.getData();
					int needed = bundle.getInt("needed");
					int recvd = bundle.getInt("recvd");
					int error = bundle.getInt("error");
					if (error == 0) {
						// Percent of the bytes received: 512 received of 2048 needed gives 25.
						double fraction = (float) recvd / needed;
						listener.onProgress((int) (fraction * 100.0));
					} else {
						PrinterStorage.log("TAG", " Driver handler error " + error);
					}
					break;
				case 3:
					Bundle bundle1 = msg.getData();
					// Completion clears the shared flag again on the main thread before notifying
					// the listener.
					scanInProgress = false;
					listener.onFile(bundle1.getString("fname"), bundle1.getInt("error"));
					break;
				case 1:
					PrinterStorage.log("TAG", " MSG_BITMAP");
					listener.onImage((Bitmap) msg.obj);
					scanInProgress = false;
				}
			super.handleMessage(msg);
		}
	};
}
