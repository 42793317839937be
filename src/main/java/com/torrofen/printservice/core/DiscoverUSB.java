/*
 * Scans the attached USB devices for printer-class interfaces (class 7) that have a bulk OUT
 * endpoint, keeping only the requested ids when a set is given. For each match it waits for the
 * user to grant access, then reads the string descriptors and the printer device ID. From these it
 * builds a Printer, adds it to a list and reports it through the callback. run executes on its own
 * thread and always ends with one finish call, while destroy, from another thread, stops the scan
 * before the next device.
 */
package com.torrofen.printservice.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.torrofen.printservice.IDiscoverCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.transports.TransportTypeUSB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DiscoverUSB extends Discover {

	public static final String ACTION_USB_PERMISSION = "PRINTSERVICE_USB_PERMISSION";
	
	private static final String	DISCOVER_USB = "discoverusb";
	
	private IDiscoverCallback discoverCallback;
	
	private List<IPrinter> listPrinter;
	
	/**
	 * One-element array that is both the stop flag and the monitor guarding it.
	 */
	private boolean destroyed[] = new boolean[1];
	
	public DiscoverUSB(Context context, int timeout, IDiscoverCallback discoverCallback, Set<String> rq_pid) {
		super(context, timeout, DISCOVER_USB, rq_pid);
		this.discoverCallback = discoverCallback;
		listPrinter = new ArrayList<IPrinter>();
	}

	/**
	 * The interrupt wakes a run blocked in the permission wait. The per-device catch absorbs the
	 * resulting exception, and the flag check before the next device ends the loop.
	 */
	public void destroy() {
		synchronized (destroyed) {
			destroyed[0] = true;
			interrupt();
		}
	}

	@Override
	public void run() {
		listPrinter.clear();
		String last_error = null;
		try {
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				try {
					synchronized (destroyed) {
						if (destroyed[0]) {
							break;
						}
					}
					UsbDevice device = deviceIterator.next();
					for (int i = 0; i < device.getInterfaceCount(); i++) {
						UsbInterface intf = device.getInterface(i);
						int en = -1;
						for (int j = 0; j < intf.getEndpointCount(); j++) {
							UsbEndpoint ep = intf.getEndpoint(j);
							if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
								en = j;
								break;
							}
						}
						// only printer-class interfaces with a bulk OUT endpoint
						if (intf.getInterfaceClass() != 7 || en == -1) {
							continue;
						}
						// Vendor 1208 and product 3620 give
						// "1208_3620._pdl-datastream._usb.local.".
						String sid = device.getVendorId() + "_" + device.getProductId();
						String pid = sid + "._pdl-datastream._usb.local.";
						// A null rq_pid accepts every printer.
						if (rq_pid != null && !rq_pid.contains(pid)) {
							continue;
						}
						if (!manager.hasPermission(device)) {
							BroadcastReceiver br = new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									String action = intent.getAction();
							        if (ACTION_USB_PERMISSION.equals(action)) {
							            synchronized (this) {
							            	notifyAll();
										}
							        }
									
								}
							};
							context.registerReceiver(br, new IntentFilter(ACTION_USB_PERMISSION));
							// Locking br before requesting permission means the receiver's
							// notifyAll, which locks the same object, cannot run before wait
							// releases the lock, so the answer is never missed. Grant and denial
							// both send the broadcast, and there is no timeout.
							synchronized (br) {
								manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
								br.wait();
							}
							context.unregisterReceiver(br);
						}			
						UsbDeviceConnection udc = null;
						// Checked again because the broadcast also arrives on denial.
						if (manager.hasPermission(device)) {
							udc = manager.openDevice(device);
							if (udc != null) {
								byte[] dat = new byte[1024];
								String[] dt = new String[3];
								// string descriptors 1..3 (manufacturer, product, serial), en-US first, then language 0
								for (int k = 1; k < 4; k++) {
									// Standard GET_DESCRIPTOR for string index k in language 1033
									// (en-US), retried with language 0. The first two reply bytes
									// are length and type, so the text starts at offset 2. If both
									// attempts fail, dt[k - 1] stays null.
									int res = udc.controlTransfer(0x80, 6, 0x300 | k, 1033, dat, 1024, 3000);
									if (res >= 2 || (res = udc.controlTransfer(0x80, 6, 0x300 | k, 0, dat, 1024, 3000)) >= 2) {
										dt[k - 1] = new String(dat, 2, res - 2, "UTF-16LE");
									}
								}
								// printer class GET_DEVICE_ID request
								String oid = null;
								// Class request with the interface number in the high byte of
								// wIndex. The reply's first two bytes are its length, so at least
								// three bytes are needed for any text. The text is decoded with
								// the default charset.
								int res = udc.controlTransfer(0xA1, 0, 0, intf.getId() << 8, dat, 1024, 3000);
								if (res > 2) {
									oid = new String(dat, 2, res - 2);
								}
								String mfg = dt[0];
								String mdl = dt[1];
								String cmd = null;
								String urf = null;
								if (oid != null) {
									// For example "MFG:Acme;MDL:X1;" sets mfg to Acme, overriding
									// the descriptor string. Keys are case-sensitive, and a value
									// containing a colon keeps only its first part.
									String[] xdt = oid.split(";");
									for (int j = 0; j < xdt.length; j++) {
										String[] xdat = xdt[j].split(":");
										if (xdat.length < 2) {
											continue;
										}
										if ("MFG".equals(xdat[0]) || "MFR".equals(xdat[0]) || "MANUFACTURER".equals(xdat[0])) {
											mfg = xdat[1];
										} else if ("MDL".equals(xdat[0]) || "MODEL".equals(xdat[0])) {
											mdl = xdat[1];
										} else if ("CMD".equals(xdat[0]) || "COMMAND SET".equals(xdat[0])) {
											cmd = xdat[1];
										} else if ("URF".equals(xdat[0])) {
											urf = xdat[1];
										}
									}
								}
								String model = getFullModelName(mfg, mdl);
								Printer prn = new Printer(4);
								prn.id.add(pid);
								prn.online = true;
								prn.owner = new User();
								// "USB [serial]" when a serial string was read, otherwise "USB".
								prn.owner.name = "USB" + (dt[2] != null ? (" [" + dt[2] + "]") : "");
								prn.addTransportType(new TransportTypeUSB(context, pid, "usb://" + device.getDeviceName() + "|" + i + "|" + en));
								prn.title = (model.length() > 0) ? model : "USB Printer";
								prn.model = model;
								prn.capabilities = new Hashtable<String, String>();
								if (mfg != null) {
									prn.capabilities.put("usb_MFG", mfg);
								}
								if (mdl != null) {
									prn.capabilities.put("usb_MDL", mdl);
								}
								if (cmd != null) {
									prn.capabilities.put("usb_CMD", cmd);
				                }
								if (urf != null) {
									prn.capabilities.put("URF", urf);
				                }
								listPrinter.add(prn);
								// The callback gets the whole accumulated list each time.
								discoverCallback.printerFound(listPrinter);
							}
						}
			    		if (udc != null) {
			    			udc.close();
			    		}
						// Any interface that passed the filters ends the interface loop, even when
						// permission or opening failed, so each device yields at most one printer.
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					PrintersManager.reportThrowable(ex);
				}
			}
		} catch (Exception ex) {
			// Only a failure outside the per-device handler marks the result as an error.
			last_error = ex.getMessage();
			ex.printStackTrace();
			PrintersManager.reportThrowable(ex);
		}
		Result result = Result.OK;
		if (last_error != null) {
			result = Result.DISCOVER_ERROR;
			ResultType resultType = ResultType.ERROR_BLUETOOTH;
			resultType.setMessage(last_error);
			result.setType(resultType);
		}
		discoverCallback.finish(result);
	}

}
