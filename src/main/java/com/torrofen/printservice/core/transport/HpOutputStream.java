/*
 * Collects written bytes in a 4096-byte array and sends them to the device as one framed packet
 * per flush, waiting for the device to acknowledge each packet. The write methods flush on their
 * own when the array fills, and close only flushes, so the socket itself is closed by
 * HpDeviceSocket.close.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

class HpOutputStream extends OutputStream {
	
	private byte[] buffer = new byte[4096];
	/**
	 * The number of pending bytes, from 0 to 4096; it is reset only after an acknowledgment, so a
	 * failed flush keeps the data.
	 */
	private int count;
	
	final HpDeviceSocket device;
	
	HpOutputStream(HpDeviceSocket device) {
		this.device = device;
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	@Override
	public void flush() throws IOException {
		// With nothing pending nothing is sent, so repeated flushes are harmless.
		if (count == 0) {
			return;
		}

		// Drain pending input before sending the next packet
		device.rawSocket.setSoTimeout(100);
		// Drains stray input with a 100 ms timeout; if the stream ends, flush fails before sending
		// anything.
		int pending = 0;
		while (true) {
			try {
				pending = device.rawIn.read();
			} catch (SocketTimeoutException e) {
				break;
			}
			if (pending == -1) {
				break;
			}
		}
		if (pending == -1) {
			throw new IOException();
		}
		device.rawSocket.setSoTimeout(PrintersManager.getAdvancedSettings().getInt("timeout_tpl"));

		byte[] head = new byte[6];
		// The header has the device byte, the channel byte and a four-byte little-endian length;
		// for deviceId 3, channel 1 and 300 bytes it is 0x83 0x21 0x2C 0x01 0x00 0x00.
		head[0] = (byte) (0x80 | (device.deviceId & 0xf)); 
		head[1] = (byte) (0x20 | (device.channel & 0xf)); 
		int len = count;
		head[2] = (byte) (len & 0xff); 
		head[3] = (byte) ((len >> 8) & 0xff); 
		head[4] = (byte) ((len >> 16) & 0xff); 
		head[5] = (byte) ((len >> 24) & 0xff); 
		device.rawOut.write(head);
		device.rawOut.write(buffer, 0, count);
		
		device.rawOut.flush();
		int a;
		// The acknowledgment must echo the first two header bytes, then two zeros, then the four
		// length bytes.
		a = device.rawIn.read();
		if (a != (head[0] & 0xff)) {
			throw new IOException();
		}
		a = device.rawIn.read();
		if (a != (head[1] & 0xff)) {
			throw new IOException();
		}
		a = device.rawIn.read();
		if (a != 0) {
			throw new IOException();
		}
		a = device.rawIn.read();
		if (a != 0) {
			throw new IOException();
		}
		for (int i = 0; i < 4; i++) {
			a = device.rawIn.read();
			if (a != (head[i + 2] & 0xff)) {
				throw new IOException();
			}
		}
		count = 0;
	}

	@Override
	public void write(int oneByte) throws IOException {
		// Only the low eight bits of the int are kept.
		buffer[count++] = (byte) oneByte;
		if (count >= buffer.length) {
			flush();
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte buffer[], int offset, int count) throws IOException {
		while (count > 0) {
			// Copies as much as fits and flushes whenever the array is full; writing 10000 bytes
			// sends two 4096-byte packets and leaves 1808 pending until the next flush.
			int length = this.buffer.length - this.count;
			if (length > count) {
				length = count;
			}
			System.arraycopy(buffer, offset, this.buffer, this.count, length);
			count -= length;
			offset += length;
			this.count += length;
			if (this.count >= this.buffer.length) {
				flush();
			}
		}
	}

	
}
