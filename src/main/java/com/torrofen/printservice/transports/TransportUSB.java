package com.torrofen.printservice.transports;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.core.Transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class TransportUSB extends Transport {

	private Context context;
	private Socket usb_socket = null;
	
	public TransportUSB(String commandLine, String connectionString, Context context) {
		super(commandLine, connectionString);
		this.context = context;
		try {
			createSocket();
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
			e.printStackTrace();
		}
	}

	private void createSocket() throws Exception {
		if (usb_socket != null && !usb_socket.isClosed()) {
			try {
				usb_socket.close();
			} catch (IOException e) {
				PrintersManager.reportThrowable(e);
				e.printStackTrace();
			}
		}

		usb_socket = new Socket() {

			// Every second flushed chunk is followed by a 100 ms pause. This start value, true
			// only for one company ID from PrintersManager, decides whether the pause follows the
			// first or the second chunk.
			private boolean delay = PrintersManager.getCompanyID().equals("altarix") ? true : false;
			
			private UsbDevice dev;
			private UsbInterface intf;
			private UsbEndpoint endp;
			private UsbDeviceConnection conn;
			private OutputStream os;
			
			{
				String[] dt = connectionString.substring(6).split("\\|");

				UsbManager um = (UsbManager)context.getSystemService(Context.USB_SERVICE);

				// getDeviceList is keyed by device name, so this lookup succeeds only while the
				// stored name is still current.
				dev = um.getDeviceList().get(dt[0]);
				
				if (dev == null) {
					
					Iterator<UsbDevice> dit = um.getDeviceList().values().iterator();
					while(dit.hasNext()) {
						UsbDevice dev = dit.next();
						// sid is built from the decimal vendor and product ids, as in "1208_514".
						// The match is a substring test on id, so sid "1_2" is also found inside
						// "11_22".
						String sid = String.valueOf(dev.getVendorId()) + "_" + String.valueOf(dev.getProductId());
						
						if (!id.contains(sid)) continue;
						
						if (!um.hasPermission(dev)) {
						
							// The receiver notifies on its own monitor (br) when the permission
							// action arrives. It wakes the waiting thread whether permission was
							// granted or denied, and that result is not read.
							BroadcastReceiver br = new BroadcastReceiver() {
								@Override
								public void onReceive(Context ctx, Intent in) {							
									if ("PRINTSERVICE_USB_PERMISSION".equals(in.getAction())) {							
										synchronized (this) {
											notifyAll();
										}
									}
								}
							};
	
							context.registerReceiver(br, new IntentFilter("PRINTSERVICE_USB_PERMISSION"));
							// requestPermission is called while br's lock is held. onReceive needs
							// the same lock, which wait releases, so the notification cannot fire
							// before wait begins. The wait has no timeout.
							synchronized (br) {
								um.requestPermission(dev, PendingIntent.getBroadcast(context, 0, new Intent("PRINTSERVICE_USB_PERMISSION"), 0));
								br.wait();
							}
							context.unregisterReceiver(br);
							
						}
						
						// The string is rebuilt with the device's current name and the same
						// interface and endpoint indices, so a later createSocket finds the device
						// directly by name.
						connectionString = "usb://" + dev.getDeviceName() + "|" + dt[1] + "|" + dt[2];
						// The loop variable dev shadows the field, so the field must be set
						// through this.
						this.dev = dev;
						
						break;
					}
					if (this.dev == null) throw new IOException(context.getString(R.string.error_device_not_found));
				}
				
				Integer n;
				if ((n = Integer.parseInt(dt[1])) == null) throw new IOException(context.getString(R.string.error_device_not_found));
				// dt[1] selects the interface index on the device, and dt[2] selects the endpoint
				// index on that interface.
				intf = dev.getInterface(n);

				endp = intf.getEndpoint(Integer.parseInt(dt[2]));

				conn = um.openDevice(dev);
				if (conn == null) throw new IOException(context.getString(R.string.error_device_not_found));
				
				// force=true tells Android to detach a kernel driver from the interface if one
				// holds it.
				conn.claimInterface(intf, true);

				os = new OutputStream() {

					private byte[] buf = new byte[4096];
					private int pos;
					
					@Override
					public void write(int oneByte) throws IOException {
						buf[pos++] = (byte) oneByte;
						if (pos >= buf.length) flush();
					}
					
					@Override
					public void write(byte[] buffer) throws IOException {
						write(buffer, 0, buffer.length);
					}
					
					@Override
					public void write(byte[] buffer, int offset, int count) throws IOException {
						while(count > 0) {
							int l = buf.length - pos;
							if (l > count) l = count;
							System.arraycopy(buffer, offset, buf, pos, l);
							count -= l;
							offset += l;
							pos += l;
							if (pos >= buf.length) {
								flush();
							}
						}
					}
					
					@Override
					public void flush() throws IOException {
						if (pos == 0) return;
						
						// Each chunk uses a fresh UsbRequest. requestWait blocks until a queued
						// request completes; a failed queue or a null wait result throws. The
						// finally block resets pos even on failure, so a failed chunk is
						// discarded.
						UsbRequest rq = new UsbRequest();
						try {
							rq.initialize(conn, endp);
							if (!rq.queue(ByteBuffer.wrap(buf), pos) || conn.requestWait() == null) {
								throw new IOException("Data transfer error.");
							}
						} finally {
							rq.close();
							pos = 0;
						}
						try {
							if(delay) {
								Thread.sleep(100);
								delay = false;
							} else {
								delay = true;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void close() throws IOException {
						flush();
					}
				};
			}
			
			@Override
			public OutputStream getOutputStream() throws RuntimeException {
				return os;
			}
			
			@Override
			public void close() throws IOException {
				// The interface is released and the connection closed only when both exist; if
				// setup failed earlier, nothing is released.
				if (intf != null) {
					if (conn != null) {
						conn.releaseInterface(intf);
						conn.close();
					}
				}
			}
		};
		
	}
	
	@Override
	public OutputStream getOutputStream(boolean bySocket) throws Exception {
		
		// Each call closes the previous wrapper and repeats the device lookup and interface claim.
		createSocket();
		
		out = usb_socket.getOutputStream();
		
		return out;
	}

	@Override
	public void connect() throws Exception { }

	@Override
	public void close() throws Exception {
		// The stream is closed first so that buffered bytes are flushed before the interface is
		// released.
		if (out != null) out.close();
		if (usb_socket != null) usb_socket.close();
		usb_socket = null;
	}

	@Override
	public String checkErrors() throws Exception {
		// Always reports no error.
		return null;
	}
	
}
