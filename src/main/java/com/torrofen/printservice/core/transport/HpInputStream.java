/*
 * Reads device data over HpDeviceSocket's raw connection by sending one read request per round and
 * copying the framed reply into the caller's buffer. Each round first drains stray input with a
 * 100 ms timeout, then waits up to 15 s for the reply, whose two-byte little-endian length gives
 * the number of payload bytes that follow.
 */
package com.torrofen.printservice.core.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

class HpInputStream extends InputStream {
	
	final HpDeviceSocket device;
	
	HpInputStream(HpDeviceSocket device) {
		this.device = device;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		// Keeps running rounds until exactly count bytes are gathered, so it returns count or
		// throws; a reply of length 0 just starts another round, and a count of 0 returns 0
		// without using the socket.
		int c = 0;
		while (c < count) {
			int oneByte;
			// Drain pending input before sending the read request
			device.rawSocket.setSoTimeout(100);
			oneByte = 0;
			while (true) {
				try {
					oneByte = device.rawIn.read();
				} catch (SocketTimeoutException e) {
					break;
				}
				if (oneByte == -1) {
					break;
				}
			}
			// If the stream ends while draining, the read fails.
			if (oneByte == -1) {
				throw new IOException();
			}
			device.rawSocket.setSoTimeout(15000);
			
			byte[] b = new byte[]{};
			device.rawOut.write(b);
			device.rawOut.flush();
			oneByte = device.rawIn.read();
			if (oneByte != (b[0] & 0xff)) {
				throw new IOException();
			}
			oneByte = device.rawIn.read();
			if (oneByte != (b[1] & 0xff)) {
				throw new IOException();
			}
			oneByte = device.rawIn.read();
			if (oneByte != 0) {
				throw new IOException();
			}
			oneByte = device.rawIn.read();
			if (oneByte != 0) {
				throw new IOException();
			}
			
			oneByte = device.rawIn.read();
			if (oneByte == -1) {
				throw new IOException();
			}
			int length = oneByte & 0xff;
			oneByte = device.rawIn.read();
			if (oneByte == -1) {
				throw new IOException();
			}
			length |= (oneByte & 0xff) << 8;
			// A reply larger than the space left fails instead of being split; with count 10 and c
			// 6, a length of 5 throws.
			if (length > count - c) {
				throw new IOException();
			}
			// These two bytes are read and ignored.
			oneByte = device.rawIn.read();
			if (oneByte == -1) {
				throw new IOException();
			}
			oneByte = device.rawIn.read();
			if (oneByte == -1) {
				throw new IOException();
			}
			for (int i = 0; i < length; i++) {
				oneByte = device.rawIn.read();
				if (oneByte == -1) {
					throw new IOException();
				}
				buffer[offset] = (byte) oneByte;
				c++;
				offset++;
			}
		}
		
		return c;
	}
	
	@Override
	public int read() throws IOException {
		// Even one byte costs a full request round, and the result is always 0 to 255 because
		// read(buffer) fills the byte or throws.
		byte[] buffer = new byte[1];
		int c = read(buffer);
		if (c > 0) {
			return buffer[0] & 0xff;
		}
		return c;
	}

}
