/*
 * Presents a USB printer as a Socket so the rest of the transport code can stream print data to
 * it. The connection string holds pipe-separated fields after its six-character scheme prefix:
 * device name, interface index, output endpoint index, and an optional input endpoint index.
 * createSocket finds the device, falling back to a vendor/product match against id and waiting for
 * user permission. It then claims the interface and builds buffered bulk streams. The outer
 * getters create that socket lazily, and close tears down output, input and socket in that order.
 */
package com.torrofen.printservice.core.transport;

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
import com.torrofen.printservice.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class TransportUSB extends Transport {

	/**
	 * Default pause in milliseconds after each flush, used when the delay_usb setting is absent.
	 */
	public static final int DELAY = 0;
	
	private Context context;
	
	/**
	 * Cached socket input stream handed out by getInputStream and cleared by close.
	 */
	protected InputStream is;
	
	private Socket usb_socket = null;
	
	/**
	 * If opening fails here, the error is only reported and usb_socket stays null, so the first
	 * getOutputStream or getInputStream call tries again.
	 */
	public TransportUSB(String id, String connectionString, Context context) {
		super(id, connectionString);
		this.context = context;
		
		try {
			createSocket();
		} catch(Exception e) {
			PrintersManager.reportThrowable(e);
			e.printStackTrace();
		}
	}
	
	private void createSocket() throws Exception {
		// An earlier socket is closed first so its interface and connection are released before
		// the device is opened again.
		if (usb_socket != null && !usb_socket.isClosed()) {
			try {
				usb_socket.close();
			} catch(IOException e) {
				PrintersManager.reportThrowable(e);
				e.printStackTrace();
			}
		}
		usb_socket = new Socket() {
			
		    private UsbDevice dev;
			private UsbInterface intf;
		    private UsbEndpoint endp_o;
		    private UsbEndpoint endp_i;
		    private UsbDeviceConnection conn;
		    private InputStream is;
		    private OutputStream os;
			{
				String[] dt = connectionString.substring(6).split("\\|");
				UsbManager manager = ((UsbManager)context.getSystemService(Context.USB_SERVICE));
				// The stored device name can go stale when the device is re-enumerated, hence the
				// scan below.
				dev = manager.getDeviceList().get(dt[0]);
				if (dev == null) {
					Iterator<UsbDevice> deviceIterator = manager.getDeviceList().values().iterator();
					while(deviceIterator.hasNext()) {
						UsbDevice device = deviceIterator.next();
						// E.g. vendor 1234 and product 5678 give 1234_5678, which must appear
						// somewhere inside id.
						String sid = device.getVendorId() + "_" + device.getProductId();
						if (id.contains(sid)) {
							if (!manager.hasPermission(device)) {
								BroadcastReceiver br = new BroadcastReceiver() {
									
									@Override
									public void onReceive(Context context, Intent intent) {
										if("PRINTSERVICE_USB_PERMISSION".equals(intent.getAction())) {
											synchronized (this) {
												notifyAll();
											}
										}
									}		
								};
								context.registerReceiver(br, new IntentFilter("PRINTSERVICE_USB_PERMISSION"));
								// wait is entered while holding br's monitor, and onReceive must
								// take that same monitor to notify, so the broadcast cannot slip
								// in between requestPermission and wait.
								synchronized (br) {
									manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent("PRINTSERVICE_USB_PERMISSION"), 0));
									br.wait();
								}
								context.unregisterReceiver(br);
							}
							// Stores the device's current name so the next createSocket finds it
							// directly, keeping the interface and endpoint fields.
							connectionString = "usb://" + device.getDeviceName() + "|" + dt[1] + "|" + dt[2] + (dt.length > 3 ? "|" + dt[3] : "");	
							dev = device;
							break;
						}
					}
					if (dev == null) {
						throw new IOException(context.getString(R.string.error_device_not_found));
					}

				}
				Integer intnum = Integer.valueOf(dt[1]);
				if (intnum == null) {
					throw new IOException(context.getString(R.string.error_device_not_found));
				}
			    intf = dev.getInterface(Integer.parseInt(dt[1]));
			    endp_o = intf.getEndpoint(Integer.parseInt(dt[2]));
			    // With no fourth field, or -1, endp_i stays null.
			    if (dt.length > 3 && !"-1".equals(dt[3])) {
			    	endp_i = intf.getEndpoint(Integer.parseInt(dt[3]));
			    }
			    conn = manager.openDevice(dev);
				if (conn == null) {
					throw new IOException(context.getString(R.string.error_device_not_found));
				}
				// The interface is claimed with force set, detaching any kernel driver, except
				// when the company ID equals one specific value.
				if (!PrintersManager.getCompanyID().equals("aselsan")) {
					conn.claimInterface(intf, true);
				}
				// The delay is read once at open time, so a changed setting only affects sockets
				// created later.
				final int delay = PrintersManager.getSettingsManager().getIntValue("delay_usb", DELAY);
				is = new InputStream() {
					
					// Tries to fill the whole buffer with bulk reads of up to 3 s each, requesting
					// the remainder after a short read. E.g. a 64-byte buffer reading 20 then 44
					// returns 64, and reading 20 then timing out returns 20. A first read of zero
					// or a negative code is returned unchanged.
					@Override
					public int read(byte[] buffer) throws IOException {
						int p;
						
						if (buffer.length == 0) {
							p = 0;
						} else {
							int z = conn.bulkTransfer(endp_i, buffer, buffer.length, 3000);
							if (z > 0 && z != buffer.length) {
								int l = buffer.length - z;
								p = z;

								while (l > 0) {
									byte[] bf = new byte[l];
									z = conn.bulkTransfer(endp_i, bf, bf.length, 3000);
									if (z > 0) {
										System.arraycopy(bf, 0, buffer, p, z);
									} else {
										return p;
									}
									p += z;
									l -= z;
								}
							} else {
								p = z;
							}
						}
						
						return p;
					}
					
					// Reads into a temporary array and then copies it to the offset, because
					// read(byte[]) always fills from index 0.
					@Override
					public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
						int z;
						if (byteCount == 0) {
							z = 0;						
						} else {
							byte[] bf = new byte[byteCount];
							z = read(bf);
							if (z > 0) {
								System.arraycopy(bf, 0, buffer, byteOffset, z);
							}
						}
						return z;
					}
					
					// Gives the byte as 0 to 255, or else the non-positive transfer result
					// unchanged.
					@Override
					public int read() throws IOException {
						byte[] bf = new byte[1];
						int z = read(bf);
						if (z > 0) {
							z = bf[0] & 0xFF;
						}
						return z;
					}
				};
				// Collects writes in a 16384-byte buffer and sends them only on flush or when the
				// buffer fills; pos counts pending bytes.
				class UsbOutputStream extends OutputStream {
					private int pos;
					private byte[] buf = new byte[16384];
					
					@Override
					public void write(int oneByte) throws IOException {
						buf[pos++] = (byte)oneByte;
						if (pos >= buf.length) {
							flush();
						}
					}
					@Override
					public void write(byte[] buffer) throws IOException {
						write(buffer, 0, buffer.length);
					}
					/**
					 * Copies in pieces that fit the free space and flushes whenever the buffer
					 * fills; e.g. 20000 bytes into an empty buffer copies 16384, flushes, and
					 * leaves 3616 pending.
					 */
					@Override
					public void write(byte[] buffer, int offset, int count) throws IOException {
						while (count > 0) {
							int l = buf.length - pos;
							if (l > count) {
								l = count;
							}
							System.arraycopy(buffer, offset, buf, pos, l);
							count -= l;
							offset += l;
							pos += l;
							
							if (pos >= buf.length) {
								flush();
							}
						}
					}
					/**
					 * Each pass queues one UsbRequest over buf from index 0 and throws if queueing
					 * or waiting fails. After a partial transfer the unsent tail moves to the
					 * front and the loop repeats until pos is 0. The delay is slept after every
					 * flush, even an empty one.
					 */
					@Override
					public void flush() throws IOException {
						while (pos > 0) {
							ByteBuffer bf = ByteBuffer.wrap(buf);
							
							UsbRequest rq = new UsbRequest();
							try {
								rq.initialize(conn, endp_o);
								if (!rq.queue(bf, pos) || conn.requestWait() == null) {
									throw new IOException("Data transfer error.");
								}
							} finally {
								rq.close();
							}
							
							// The position after the request gives the bytes sent; e.g. pos 16384
							// with position 8192 moves the last 8192 bytes to the front.
							int res = bf.position();
							// an unchanged position is treated as a complete transfer
							if (res == 0) {
								res = pos;
							}
							if (res < pos) {
								System.arraycopy(buf, res, buf, 0, pos - res);
							}
							pos -= res;
						}
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					/**
					 * Only flushes; the USB connection itself is released by the socket's close.
					 */
					@Override
					public void close() throws IOException {
						flush();
					}
				};
				os = new UsbOutputStream();
				
				// For one vendor ID, a firmware file is chosen by product ID and streamed to the
				// device when present.
				if (dev.getVendorId() == 1008) {// HP FW upload
					try {
					    String fw = null;
					    int pid = dev.getProductId();
					    if (pid == 15639)
					    	fw = "sihpP1005.dl";
					    if (pid == 15895)
					    	fw = "sihpP1006.dl";
					    if (pid == 18455)
					    	fw = "sihpP1007.dl";
					    if (pid == 18711)
					    	fw = "sihpP1008.dl";
					    if (pid == 16151)
					    	fw = "sihpP1505.dl";
					    if (pid == 1303)
					    	fw = "sihp1000.dl";
					    if (pid == 4887)
					    	fw = "sihp1005.dl";
					    if (pid == 16663)
					    	fw = "sihp1018.dl";
					    if (pid == 11031)
					    	fw = "sihp1020.dl";
					    
					    if (fw != null) {
							byte[] dat = new byte[1024];
							int zz = conn.controlTransfer(0x80, 0x06, 0x0304, 0x0409, dat, dat.length, 3000);
							// uploading firmware only if no product string
							if (zz < 2) {
							    File f = new File(Utils.getFilesDirExt("drv_hplip"), fw);
							    if (f.exists()) {
								    FileInputStream fis = new FileInputStream(f);
								    // Sends the file one max-packet-size chunk at a time, flushing
								    // each chunk, then pauses 5 s before the socket is used.
								    byte[] buf = new byte[endp_o.getMaxPacketSize()];
								    while (true) {
								    	int z = fis.read(buf);
								    	if (z == -1) {
								    		break;
								    	}
								    	os.write(buf, 0, z);
								    	os.flush();
								    }
								    fis.close();
								    Thread.sleep(5000);
							    }
						    }
					    }
					} catch(Exception e) {
						// Firmware errors are logged and reported but do not stop the socket from
						// opening.
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
					}
				}
			}
			
			@Override
			public OutputStream getOutputStream() {
				return os;
			}
			
			@Override
			public InputStream getInputStream() {
				return is;
			}
			
			@Override
			public void close() throws IOException {
				// Releases the interface and closes the connection only if both were set up; the
				// streams hold no resources of their own.
				if (intf != null && conn != null) {
					conn.releaseInterface(intf);
					conn.close();
				}
			}
		};

	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		// Recreates the socket after close or a failed constructor attempt. The result is kept in
		// out so close can flush it.
		if (usb_socket == null) {
			createSocket();
		}
		out = usb_socket.getOutputStream();
		return out;
	}
	
	public InputStream getInputStream() throws Exception {
		if (usb_socket == null) {
			createSocket();
		}
		// Once set, the same stream is returned until close clears it.
		if (is == null) {
			is = usb_socket.getInputStream();
		}
		return is;
	}

	/**
	 * Nothing to do, because the device is opened when the socket is created.
	 */
	@Override
	public void connect() throws Exception {
	}
	
	/**
	 * No status query is made over USB, so this reports no error.
	 */
	@Override
	public String checkErrors() throws Exception {
		return null;
	}
	
	/**
	 * Closing out first flushes buffered bytes while the connection is still open, before the
	 * socket releases the interface.
	 */
	@Override
	public void close() throws Exception {
		if (out != null) {
			out.close();
			out = null;
		}
		if (is != null) {
			is.close();
			is = null;
		}
		if (usb_socket != null) {
			usb_socket.close();
			usb_socket = null;
		}
	}
}
