/*
 * Opens a TCP connection to a printer endpoint whose URL path gives a device id, a version and a
 * channel, runs a fixed handshake on it, and then offers packet-framed streams in place of the raw
 * ones. All network work happens in the constructor: it connects, answers a 16-byte challenge
 * encrypted with AuthCipher, sends a client identifier, opens a device channel, and for some
 * vendor and product ids may upload a firmware file. HpOutputStream and HpInputStream read and
 * write this object's rawSocket, rawIn and rawOut directly, and each of their calls waits for its
 * full reply. close sends a teardown record and then closes the raw socket.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import app.common.StorageUtils;

import com.torrofen.printservice.util.AuthCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

class HpDeviceSocket extends Socket {

	/**
	 * Parsed from the first path segment; the handshake and teardown send it whole, while the
	 * channel request and packet headers keep only its low four bits.
	 */
	int deviceId;
	/**
	 * Only the low four bits reach HpOutputStream's packet header.
	 */
	int channel;
	/**
	 * Stays -1 when the channel segment has no underscore part, and then getInputStream returns
	 * null.
	 */
	int subChannel;
	
	final HpSocketTransport transport;

	/**
	 * Sent with minor as the last two bytes of the channel request.
	 */
	private int major; 
	private int minor; 
	
	/**
	 * Package-private so the stream wrappers can drive the connection themselves.
	 */
	Socket rawSocket;
	OutputStream rawOut;
	InputStream rawIn;
	
	private OutputStream wrappedOut;
	private InputStream wrappedIn;

	HpDeviceSocket(HpSocketTransport socketTransport) throws IOException {
		transport = socketTransport;
		URL url = new URL(transport.address.replaceFirst("^[a-z]+://", "http://"));
		String path = url.getPath();
		// The path needs at least three numeric segments, or the constructor throws an index or
		// number format exception.
		String[] parts = path.substring(1).split("/");
		deviceId = Integer.parseInt(parts[0]);
		String[] versionParts = parts[1].split("\\_");
		major = Integer.parseInt(versionParts[0]);
		minor = Integer.parseInt(versionParts[1]);
		String[] channelParts = parts[2].split("\\_");
		channel = Integer.parseInt(channelParts[0]);
		subChannel = channelParts.length > 1 ? Integer.parseInt(channelParts[1]) : -1;
		rawSocket = new Socket();
		// The address needs an explicit port, since URL.getPort returns -1 without one and
		// InetSocketAddress rejects that.
		rawSocket.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getAdvancedSettings().getInt("timeout_tpl"));
		rawSocket.setSoTimeout(PrintersManager.getAdvancedSettings().getInt("timeout_tpl"));
		rawOut = rawSocket.getOutputStream();
		rawIn = rawSocket.getInputStream();
		
		AuthCipher cipher = new AuthCipher();
		cipher.setKey(new byte[]{});
		byte[] buffer = new byte[]{};
		rawOut.write(buffer);
		rawOut.write(new byte[16]);
		rawOut.flush();

		// The first 16 reply bytes are read and thrown away; if the stream ends before all 16
		// arrive, the handshake fails.
		int oneByte = 0;
		int c = 0;
		while (c < 16) {
			oneByte = rawIn.read();
			if (oneByte == -1) {
				break;
			}
			c++;
		}
		if (c != 16) {
			throw new IOException();
		}
		// The next 16 bytes are the challenge, which is encrypted and sent back.
		buffer = new byte[16];
		c = 0;
		while (c < 16) {
			oneByte = rawIn.read();
			if (oneByte == -1) {
				break;
			}
			buffer[c] = (byte) oneByte;
			c++;
		}
		if (c != 16) {
			throw new IOException();
		}
		
		buffer = cipher.encrypt(buffer);
		rawOut.write(buffer);
		rawOut.flush();
		
		buffer = new byte[]{};
		rawOut.write(buffer);
		String id = "ANDROID";
		rawOut.write(id.getBytes());
		buffer = new byte[]{};
		rawOut.write(buffer);
		rawOut.flush();
		
		// Reads the device's answer to the identifier until it goes quiet: after the first byte
		// the timeout drops to 500 ms, so a pause ends the loop through SocketTimeoutException. If
		// the stream ends, oneByte is -1 and the handshake fails, but a timeout before any byte
		// also leaves the loop without failing.
		boolean flag = true;
		try {
			while (true) {
				oneByte = rawIn.read();
				if (oneByte == -1) {
					break;
				}
				if (flag) {
					rawSocket.setSoTimeout(500);
					flag = false;
				}
			}
		} catch (SocketTimeoutException e) {
		}
		if (oneByte == -1) {
			throw new IOException();
		}
		// Later replies are read with the normal timeout again.
		rawSocket.setSoTimeout(PrintersManager.getAdvancedSettings().getInt("timeout_tpl"));
		
		// The reply must begin with 9 and the device id, then a two-byte little-endian length c,
		// and c + 4 bytes are skipped; for example, length bytes 0x0A 0x00 give c = 10, so 14
		// bytes are skipped.
		buffer = new byte[] { 0x06, (byte) deviceId, 0x06 };
		rawOut.write(buffer);
		rawOut.flush();
		oneByte = rawIn.read();
		if (oneByte != 9) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte != deviceId) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte == -1) {
			throw new IOException();
		}
		c = oneByte & 0xff;
		oneByte = rawIn.read();
		if (oneByte == -1) {
			throw new IOException();
		}
		c |= (oneByte & 0xff) << 8;
		for (int i = 0; i < c + 4; i++) {
			oneByte = rawIn.read();
			if (oneByte == -1) {
				throw new IOException();
			}
		}
		// A second record follows, and it must be exactly 8, the device id, 1.
		oneByte = rawIn.read();
		if (oneByte != 8) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte != deviceId) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte != 1) {
			throw new IOException();
		}
		
		// For deviceId 3 the first byte is 0x83. The reply must echo that byte and then send 0x10
		// and two zeros, followed by four bytes that are read but not checked.
		byte[] channelRequest = new byte[] { (byte) (0x80 | (deviceId & 0xf)), 0x60, (byte) major, (byte) minor };
		rawOut.write(channelRequest);
		rawOut.flush();

		oneByte = rawIn.read();
		if (oneByte != (channelRequest[0] & 0xff)) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte != 0x10) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte != 0) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte != 0) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte == -1) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte == -1) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte == -1) {
			throw new IOException();
		}
		oneByte = rawIn.read();
		if (oneByte == -1) {
			throw new IOException();
		}
		
		// The wrappers are built only after the channel is open.
		wrappedOut = new HpOutputStream(this);
		wrappedIn = new HpInputStream(this);
		
		// Uploads a firmware file to known devices that do not report a firmware version
		try {
			// Any exception in this block, parse errors included, is reported and swallowed, so
			// the socket still finishes opening.
			String idParts[] = socketTransport.uri.substring(0, socketTransport.uri.indexOf("")).split("\\_");
			int vendorId = Integer.parseInt(idParts[idParts.length - 2]);	
			int productId = Integer.parseInt(idParts[idParts.length - 1]);
			// Only vendor 1008 with one of the listed product ids sets driverName; any other id
			// leaves it null and skips the upload.
			if (vendorId == 1008) {
				String driverName = null;
				if (productId == 15639) {
					driverName = "";
				}
				if (productId == 15895) {
					driverName = "";
				}
				if (productId == 18455) {
					driverName = "";
				}
				if (productId == 18711) {
					driverName = "";
				}
				if (productId == 16151) {
					driverName = "";
				}
				if (productId == 1303) {
					driverName = "";
				}
				if (productId == 4887) {
					driverName = "";
				}
				if (productId == 16663) {
					driverName = "";
				}
				if (productId == 11031) {
					driverName = "";
				}
				
				if (driverName != null) {
					buffer = new byte[] {};
					rawOut.write(buffer);
					rawOut.flush();

					// The reply header must echo, then carry 0x90, two zeros, a two-byte
					// little-endian data length, and two ignored bytes before the data itself.
					oneByte = rawIn.read();
					if (oneByte != (buffer[0] & 0xff)) {
						throw new IOException();
					}
					oneByte = rawIn.read();
					if (oneByte != 0x90) {
						throw new IOException();
					}
					oneByte = rawIn.read();
					if (oneByte != 0) {
						throw new IOException();
					}
					oneByte = rawIn.read();
					if (oneByte != 0) {
						throw new IOException();
					}
					oneByte = rawIn.read();
					if (oneByte == -1) {
						throw new IOException();
					}
					int dataLength = oneByte & 0xff;
					oneByte = rawIn.read();
					if (oneByte == -1) {
						throw new IOException();
					}
					dataLength |= (oneByte & 0xff) << 8;
					oneByte = rawIn.read();
					if (oneByte == -1) {
						throw new IOException();
					}
					oneByte = rawIn.read();
					if (oneByte == -1) {
						throw new IOException();
					}
					byte[] data = new byte[dataLength];
					for (int i = 0; i < dataLength; i++) {
						oneByte = rawIn.read();
						if (oneByte == -1) {
							throw new IOException();
						}
						data[i] = (byte) oneByte;
					}
					// The upload runs when the data has fewer than two bytes or, after its first
					// two bytes, lacks "FWVER:"; a zero-length reply therefore triggers it.
					if (dataLength < 2 || new String(data, 2, data.length - 2).contains("FWVER:") == false) {
						// The file is looked up in the "drv_hplip" external files subdirectory,
						// and nothing is sent if it is absent.
						File firmware = new File(StorageUtils.getExternalFilesSubdir(socketTransport.context, "drv_hplip"), driverName);
						if (firmware.exists()) {
							FileInputStream in = new FileInputStream(firmware);
							
							int len = (int) firmware.length();
							buffer = new byte[] {};
							rawOut.write(buffer);
							rawOut.flush();
							
							byte[] buf = new byte[1024];
							int l;
							// The file goes out in chunks of up to 1024 bytes with a flush after
							// each, and the reply header is checked before the file is closed.
							while ((l = in.read(buf)) != -1) {
								rawOut.write(buf, 0, l);
								rawOut.flush();
							}

							oneByte = rawIn.read();
							if (oneByte != (channelRequest[0] & 0xff)) {
								throw new IOException();
							}
							oneByte = rawIn.read();
							if (oneByte != (channelRequest[1] & 0xff)) {
								throw new IOException();
							}
							oneByte = rawIn.read();
							if (oneByte != 0) {
								throw new IOException();
							}
							oneByte = rawIn.read();
							if (oneByte != 0) {
								throw new IOException();
							}
							for (int i = 0; i < 4; i++) {
								oneByte = rawIn.read();
								if (oneByte != (channelRequest[i + 2] & 0xff)) {
									throw new IOException();
								}
							}
							
							in.close();
							
							// After an upload the constructor blocks five more seconds before
							// returning.
							Thread.sleep(5000);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportError(e);
		}
		
	}

	@Override
	public void close() throws IOException {
		try {
			// Interruption during the pause is ignored.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		byte[] buffer = new byte[]{0x05, (byte) deviceId};// teardown with device id
		rawOut.write(buffer);
		rawOut.flush();
		
		// No reply to the teardown is read before the socket is closed.
		rawSocket.close();
	}

	@Override
	public InputStream getInputStream() {
		// Without a sub-channel, callers get null and must check for it.
		return subChannel != -1 ? wrappedIn : null;
	}

	@Override
	public OutputStream getOutputStream() {
		return wrappedOut;
	}

}
