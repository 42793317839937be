/*
 * Wraps a USB printer as a socket-like pair of streams, so the rest of the transport layer can
 * write print data to it and read replies from it. connect() builds an anonymous Socket whose
 * initializer does all the work: it parses the address, finds the device or asks permission for
 * it, claims the interface, creates the buffered bulk output stream and the chunked input stream,
 * and may upload firmware. The stream getters call connect() lazily and hand out those streams.
 * disconnect() closes the streams before the socket and nulls them all, so the next getter
 * reconnects.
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
import android.os.Build;

import app.common.StorageUtils;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class UsbTransport extends Transport implements StreamTransport2 {

	private Context context;
	private Socket socket = null;
	private InputStream inputStream;
	/** The printer id, which names the vendor_product ids ("1008_15639") of the devices it fits. */
	private final String supportedIds;
	
	/**
	 * Connection failures here are only reported, so the socket may stay null; the stream getters
	 * then retry through connect().
	 */
	public UsbTransport(String id, String address, Context context) {
		super(id, address);
		this.context = context;
		this.supportedIds = id;
		try {
			connect();
		} catch (Exception e) {
			PrintersManager.reportError(e);
			e.printStackTrace();
		}
	}

	@Override
	public OutputStream getOutputStream(boolean isTest) {
		try {
			if (socket == null) connect();
			// The USB socket never reports itself as connected, so it is reopened here
			if (!socket.isConnected()) {
				socket.close();
				socket = null;
				connect();
			}
			OutputStream outputStream = socket.getOutputStream();
			this.outputStream = outputStream;
			return outputStream;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void createPrintJob() {
		
	}

	@Override
	public void disconnect() {
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String finishJob() {
		return null;
	}

	@Override
	public InputStream getInputStream(boolean check) throws Exception {
		return getInputStream();
	}

	/**
	 * The stream is cached until disconnect() nulls it, so repeated calls return the same object.
	 */
	public InputStream getInputStream() throws IOException, InterruptedException {
		if (socket == null) connect();
		if (inputStream == null) inputStream = socket.getInputStream();
		return inputStream;
	}

	/**
	 * An open previous socket is closed first so its claimed interface is released; a failure in
	 * that close is reported but does not stop the reconnect.
	 */
	public void connect() throws IOException, InterruptedException {
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				PrintersManager.reportError(e);
				e.printStackTrace();
			}
		}
		socket = new Socket() {
			
			private UsbDevice usbDevice;
			private UsbInterface iface;
			private UsbEndpoint endpointOut;
			private UsbEndpoint endpointIn;
			private UsbDeviceConnection connection;
			private InputStream inputStream;
			private OutputStream outputStream;
			
			{
				String[] parts = address.substring(6).split("\\|");
				UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				// Looked up by device name first; if it is absent or lacks permission, the loop
				// below picks the first attached device whose "vendor_product" string occurs in
				// supportedIds.
				usbDevice = usbManager.getDeviceList().get(parts[0]);
				if (usbDevice == null || !usbManager.hasPermission(usbDevice)) {
					for (UsbDevice item : usbManager.getDeviceList().values()) {
						String id = item.getVendorId() + "_" + item.getProductId();
						if (!supportedIds.contains(id)) continue;
						if (!usbManager.hasPermission(item)) {
							BroadcastReceiver receiver = new BroadcastReceiver() {
								
								@Override
								public void onReceive(Context context, Intent intent) {
									if ("PRINTSERVICE_USB_PERMISSION".equals(intent.getAction())) {
										synchronized (this) {
											notifyAll();
										}
									}
								}
								
							};
							// The monitor is taken before requestPermission and released only
							// inside wait(), so the receiver's notifyAll cannot run before the
							// wait begins. onReceive is delivered on the main thread, so this
							// blocking wait must run on another thread.
							context.registerReceiver(receiver, new IntentFilter("PRINTSERVICE_USB_PERMISSION"));
							synchronized (receiver) {
								usbManager.requestPermission(item, PendingIntent.getBroadcast(context, 0, new Intent("PRINTSERVICE_USB_PERMISSION"), 0));
								receiver.wait();
							}
							context.unregisterReceiver(receiver);
						}
						// parts[1] and parts[2] are carried over, and parts[3] only when the
						// address has an input endpoint field.
						address = "usb://" + item.getDeviceName() + "|" + parts[1] + "|" + parts[2] + (parts.length > 3 ? "|" + parts[3] : "");
						usbDevice = item;
						break;
					}
					if (usbDevice == null) {
						throw new IOException(context.getString(ResourceIds.error_device_not_found));
					}
				}
				// The interface and endpoint indices always come from the address, even when the
				// device was swapped in by the loop above.
				iface = usbDevice.getInterface(Integer.parseInt(parts[1]));
				endpointOut = iface.getEndpoint(Integer.parseInt(parts[2]));
				// "-1" or a missing fourth field leaves endpointIn null.
				if (parts.length > 3 && !"-1".equals(parts[3])) {
					endpointIn = iface.getEndpoint(Integer.parseInt(parts[3]));
				}
				connection = usbManager.openDevice(usbDevice);
				// For one campaign id, claimInterface is skipped; otherwise it is forced, and a
				// failed open or claim is reported as device not found.
				if (connection == null || (!PrintersManager.getCampaignId().equals("aselsan") && !connection.claimInterface(iface, true))) {
					throw new IOException(context.getString(ResourceIds.error_device_not_found));
				}
				// setInterface exists only from API 21, and only non-default alternate settings
				// need it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && iface.getAlternateSetting() > 0) {
					connection.setInterface(iface);
				}
				
				inputStream = new UsbInputStream(connection, endpointIn);
				// The "delay_usb" setting becomes a sleep after each flush of this stream.
				outputStream = new UsbOutputStream(connection, endpointOut, PrintersManager.getAdvancedSettings().getLong("delay_usb"));
				
				// Some HP printers need their firmware uploaded before printing
				if (usbDevice.getVendorId() == 1008) {
					try {
						// Maps the device's product id to a firmware file name; products not
						// listed skip the upload.
						int productId = usbDevice.getProductId();
						String assetName = null;
						if (productId == 15639) assetName = "sihpP1005.dl";
						if (productId == 15895) assetName = "sihpP1006.dl";
						if (productId == 18455) assetName = "sihpP1007.dl";
						if (productId == 18711) assetName = "sihpP1008.dl";
						if (productId == 16151) assetName = "sihpP1505.dl";
						if (productId == 1303) assetName = "sihp1000.dl";
						if (productId == 4887) assetName = "sihp1005.dl";
						if (productId == 16663) assetName = "sihp1018.dl";
						if (productId == 11031) assetName = "sihp1020.dl";
						if (assetName != null) {
							byte[] data = new byte[1024];
							// The upload runs only when this control transfer returns fewer than 2
							// bytes, and only if the file has been placed in the "drv_hplip"
							// external files subdirectory. The file goes through the buffered
							// stream and is flushed per 1 KiB chunk, each flush also sleeping the
							// USB delay, then 5 s more pass. Upload errors are only reported, so
							// the connection stays usable.
							if (connection.controlTransfer(0x80, 6, 0x304, 0x409, data, 1024, 3000) < 2) {
								File file = new File(StorageUtils.getExternalFilesSubdir(context, "drv_hplip"), assetName);
								if (file.exists()) {
									FileInputStream fileInputStream = new FileInputStream(file);
									byte[] buf = new byte[1024];
									int length;
									while ((length = fileInputStream.read(buf)) != -1) {
										outputStream.write(buf, 0, length);
										outputStream.flush();
									}
									fileInputStream.close();
									Thread.sleep(5000);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportError(e);
					}
				}
				
			}
			
			@Override
			public InputStream getInputStream() {
				return inputStream;
			}
			
			@Override
			public OutputStream getOutputStream() {
				return outputStream;
			}
			
			@Override
			public void close() {
				// Does nothing if initialization failed before both were set; an interrupt during
				// the 500 ms pause is ignored.
				if (iface == null || connection == null) return;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				connection.releaseInterface(iface);
				connection.close();
			}
			
		};
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so the cast goes unchecked and the
		// original exception propagates unchanged. The return type exists only so callers can
		// write throw rethrow(e).
		throw (T) thrown;
	}

	/**
	 * Buffers up to 16 KiB and sends only on flush() or when full; close() flushes but leaves the
	 * connection open.
	 */
	class UsbOutputStream extends OutputStream {
		private byte[] buffer = new byte[16384];
		private int count;
		/**
		 * Below API 17 the ByteBuffer position is not updated after a transfer, so flush() then
		 * assumes the whole count was sent.
		 */
		private boolean positionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
		private UsbDeviceConnection connection;
		private UsbEndpoint endpoint;
		private long delayMs;
		
		UsbOutputStream(UsbDeviceConnection connection, UsbEndpoint endpoint, long delayMs) {
			this.connection = connection;
			this.endpoint = endpoint;
			this.delayMs = delayMs;
		}

		@Override
		public void close() throws IOException {
			flush();
		}
		
		@Override
		public void flush() throws IOException {
			// Each pass queues the pending bytes from the buffer start and waits for completion.
			// The position gives how many went out, and the remainder is moved to the front. For
			// example, if count is 16384 and 8192 bytes are sent, 8192 bytes are shifted down and
			// the loop sends again.
			while (count > 0) {
				ByteBuffer request = ByteBuffer.wrap(buffer);
				UsbRequest usbRequest = new UsbRequest();
				try {
					usbRequest.initialize(connection, endpoint);
					if (!usbRequest.queue(request, count)) {
						throw new IOException("Data transfer error.");
					}
					if (connection.requestWait() == null) {
						throw new IOException("Data transfer error.");
					}
				} finally {
					usbRequest.close();
				}
				int n = request.position();
				if (!positionSupported) n = count;
				if (n < count) {
					System.arraycopy(buffer, n, buffer, 0, count - n);
				}
				count -= n;
			}

			try {
				// The delay applies after every flush, including one with nothing buffered.
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void write(int b) throws IOException {
			buffer[count++] = (byte) b;
			if (count >= buffer.length) flush();
		}
		
		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Copies in pieces that fit the free space. For example, len 20000 into an empty
			// buffer copies 16384 bytes, flushes, then leaves 3616 bytes buffered.
			while (len > 0) {
				int n = buffer.length - count;
				if (n > len) n = len;
				System.arraycopy(b, off, buffer, count, n);
				len -= n;
				off += n;
				count += n;
				if (count >= buffer.length) flush();
			}
		}
		
	}
	
	private static class UsbInputStream extends InputStream {

		private UsbDeviceConnection connection;
		private UsbEndpoint endpoint;
		/**
		 * Below API 17 each request is capped at 64 bytes and assumed to fill completely, because
		 * the position cannot be read back.
		 */
		private boolean positionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
		
		private UsbInputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			this.connection = connection;
			this.endpoint = endpoint;
		}
		
		@Override
		public int read() throws IOException {
			// Masks to 0–255 so a 0xFF byte is not mistaken for end of stream.
			byte[] buffer = new byte[1];
			int n = read(buffer);
			if (n > 0) {
				return buffer[0] & 0xff;
			} else {
				return n;
			}
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			byte[] originBuffer = buffer;
			// Requests always fill their array from index 0, so a nonzero offset needs a scratch
			// array that is copied into place.
			if (offset != 0) {
				buffer = new byte[length];
			}
			int i = 0;
			int n;
			while (i < length) {
				n = length - i;
				if (!positionSupported && n > 64) n = 64;
				ByteBuffer request = ByteBuffer.wrap(buffer);
				UsbRequest usbRequest = new UsbRequest();
				try {
					if (!usbRequest.initialize(connection, endpoint) || !usbRequest.queue(request, n)) {
						throw new IOException("Data transfer error.");
					}
					if (connection.requestWait() == null) {
						throw new IOException("Data transfer error.");
					}
				} finally {
					usbRequest.close();
				}
				if (positionSupported) {
					n = request.position();
				}
				// After a partial read straight into the caller's array, later reads go to a
				// scratch array of the remaining size and are copied at offset+i. For example,
				// with length 100, a first read of 40 leads to a 60-byte scratch array copied at
				// 40.
				if (buffer == originBuffer) {
					if (n < length) {
						buffer = new byte[length - n];
					}
				} else {
					System.arraycopy(buffer, 0, originBuffer, offset + i, n);
				}
				i += n;
			}
			return i;
		}

	}

}
