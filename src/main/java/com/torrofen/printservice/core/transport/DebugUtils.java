package com.torrofen.printservice.core.transport;

import android.util.Log;

/**
 * Debug output of the driver code: log lines, and an optional dump file named by the system
 * property "printservice.dump" (no dump when it is not set).
 */
public class DebugUtils {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static String getDumpFileName() {
		// Null when the property is not set, which means no dump.
		return System.getProperty("printservice.dump");
	}

	/** A 1-bit page buffer of the 576-dot (72-byte) print head, most significant bit leftmost. */
	public static class MonoBuffer {

		public static final int WIDTH = 576;

		public static void setPixel(byte[] data, int x, int y, byte value) {
			// Rows are 72 bytes. For example x=10, y=2 gives index 2*72+1 = 145 and mask 0x80>>2 =
			// 0x20.
			int index = y * (WIDTH / 8) + x / 8;
			// Points outside the width or the buffer are ignored.
			if (x < 0 || x >= WIDTH || index < 0 || index >= data.length) return;
			int mask = 0x80 >> (x % 8);
			if (value != 0) {
				data[index] |= mask;
			} else {
				data[index] &= ~mask;
			}
		}
	}

}
