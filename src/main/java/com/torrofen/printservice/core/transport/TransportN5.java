/*
 * Sends print data to a printer through the PrtGraphics and PrtActionRequest library calls rather
 * than through a connection. getOutputStream hands out an N5_Stream that collects bytes as a
 * raster 576 pixels wide with one bit per pixel. Each time the stream's buffer fills or is
 * flushed, it passes the filled rows to PrtGraphics.printGraphic, and closing it flushes the rest
 * and marks the end of the job. The transport's own connect, checkErrors and close do nothing, so
 * all job state lives in the stream, and BufOperation reads and writes a raster laid out the same
 * way.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;
import android.util.Log;

import com.torrofen.printservice.util.Utils;
import com.rensalix.n5library.printer.PrtActionRequest;
import com.rensalix.n5library.printer.PrtGraphics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class TransportN5 extends Transport {
	
	public static final boolean TEST_MODE_TEXT = false;
	
	public static final boolean TEST_N5_PRINT = false;
	
	public static final int MAX_COLS_COUNT = 576;
	
	public static final int MAX_ROWS_COUNT = 255;
	
	/**
	 * Each instance owns one raster buffer filled row by row at 72 bytes per row; buf_pos counts
	 * bytes since the last flush, while nbytes counts every byte written.
	 */
	private class N5_Stream extends OutputStream {		
		
		// one bit per column, 8 columns per byte
		public static final int MAX_LINE_SIZE = TransportN5.MAX_COLS_COUNT / 8;
		
		public static final int MAX_BUFFER_SIZE = MAX_LINE_SIZE * TransportN5.MAX_ROWS_COUNT;
		
		/**
		 * ROWS_COUNT and BUFFER_SIZE start at the maximum and shrink only in the constructor, when
		 * allocation fails.
		 */
		private int ROWS_COUNT = TransportN5.MAX_ROWS_COUNT;
		
		private int BUFFER_SIZE = MAX_BUFFER_SIZE;
		
		byte[] buffer = null;
		int buf_pos = 0;
		int nbytes = 0;
		File file = null;
		FileOutputStream fstream = null;
		ArrayList<Byte> byteBuf = null;
		
		public N5_Stream() {		
			
			n5DebugLog("TAG", "!!! Transport N5: N5 Stream creating. File = "+(file!=null));
				
			boolean buffer_ready = false;
			// On OutOfMemoryError the row count is halved and allocation retried: 255, 127, 63,
			// 31, 15, 7, 3, 1. If even one 72-byte row cannot be allocated, the error is rethrown.
			while (!buffer_ready) {
				try {
					buffer = new byte[BUFFER_SIZE];
					buffer_ready = true;
				} catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
				if (!buffer_ready) {
					if (ROWS_COUNT == 1) {
						n5DebugLog("TAG", "!!! Transport N5: not enough memory for buffer ");
						throw new OutOfMemoryError("Not enough memory for print buffer");
					} else {
						ROWS_COUNT /= 2;
						if (ROWS_COUNT < 1) ROWS_COUNT = 1;
						BUFFER_SIZE = ROWS_COUNT * MAX_LINE_SIZE;
					}
				}
			}
			n5DebugLog("TAG", "!!! Transport N5: ROWS_COUNT = " + ROWS_COUNT + "(of " + TransportN5.MAX_ROWS_COUNT + "), MAX_COLS = " + TransportN5.MAX_COLS_COUNT); 
			reset();
			nbytes = 0;
		}
		
		/**
		 * Zeroing the whole buffer lets a partly filled last row go out with its unwritten columns
		 * blank.
		 */
		private void reset() {
			buf_pos = 0;			
			for (int i = 0; i < BUFFER_SIZE; i++) {
				buffer[i] = 0;
			}
		}

		@Override
		public void close() throws IOException {
			flush();
			n5DebugLog("TAG", "!!! Transport N5: N5 Stream close nbytes = "+nbytes);
			// markEOJ comes after the final flush so the library has all graphics before the end
			// of the job.
			PrtActionRequest.markEOJ();
			super.close();
		}

		@Override
		public void flush() throws IOException {	
			super.flush();
			if (buf_pos != 0) {								
				int rows = ROWS_COUNT;
				// A partial buffer is rounded up to whole rows: buf_pos 150 gives 150 / 72 = 2,
				// plus 1 for the 6 leftover bytes, so 3 rows and 216 bytes are sent.
				if (buf_pos < BUFFER_SIZE) rows = buf_pos / MAX_LINE_SIZE + (buf_pos % MAX_LINE_SIZE > 0 ? 1 : 0);
				// Only the filled rows are sent, as a copy: the buffer is cleared and refilled next.
				PrtGraphics.printGraphic(rows, TransportN5.MAX_COLS_COUNT, java.util.Arrays.copyOf(buffer, rows * MAX_LINE_SIZE));
				n5DebugLog("TAG", "!!! flush rows " + buffer.length);
				reset();
			}
			n5DebugLog("TAG", "!!! Transport N5: N5 Stream flush nbytes = "+nbytes);
		}

		@Override
		public void write(int oneByte) throws IOException {
			// No bounds check is needed because the buffer is flushed and buf_pos reset as soon as
			// it reaches BUFFER_SIZE.
			buffer[buf_pos++] = (byte) oneByte;
			nbytes++;			
			if (buf_pos == BUFFER_SIZE) {
				flush();
			}
		}
		
	}
	
	public TransportN5(String id, String connectionString, Context context) {
		super(id, connectionString);
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		// Every call creates a new stream with its own buffer; the check flag is not used.
		return new N5_Stream();
	}

	@Override
	public void connect() throws Exception {
	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception {
	}
	
	/**
	 * Prefers the external "n5_test" files directory and falls back to the internal one; returns
	 * null when neither is available.
	 */
	public static String getPathForLogs() {
		String pathForLogs = "";
		File dir = Utils.getFilesDirExt("n5_test");
		if (dir == null) {
			Log.d("TAG", "");
			dir = Utils.getFilesDirInt("n5_test");
			if (dir == null) {
				Log.d("TAG", "!!! no int dir");
			}
		}
		if (dir != null) pathForLogs = dir.getAbsolutePath();
		else pathForLogs = null;
		return pathForLogs;
	}
	
	public static void n5DebugLog(String tag, String msg) {
	}
	
	/**
	 * All offsets assume rows of MAX_COLS_COUNT / 8 = 72 bytes, matching the N5_Stream buffer
	 * layout.
	 */
	public static class BufOperation {
		/**
		 * Here x is a byte column from 0 to 71, not a pixel column.
		 */
		public static void setXY(byte[] buf, int x, int y, byte value) {
			buf[y * TransportN5.MAX_COLS_COUNT / 8 + x] = value;
		}
		public static byte getXY(byte[] buf, int x, int y) {
			return buf[y * TransportN5.MAX_COLS_COUNT / 8 + x];
		}	
		/**
		 * Here x is a pixel column, and bits are taken most significant first: x = 10 gives byte 1
		 * of the row and mask 1 << (7 - 2) = 0x20. A zero value clears the bit and any other value
		 * sets it.
		 */
		public static void setBitXY(byte[] buf, int x, int y, byte value) {
			int scaleStep = TransportN5.MAX_COLS_COUNT / 8;
			int bufIndex = y * scaleStep + x / 8;
			byte bit = (byte)(1 << 7 - x % 8);
			if (value == 0) {
				buf[bufIndex] &= ~bit;
			} else {
				buf[bufIndex] |= bit;
			}
		}
		public static byte getBitXY(byte[] buf, int x, int y) {
			int scaleStep = TransportN5.MAX_COLS_COUNT / 8;
			int bufIndex = y * scaleStep + x / 8;
			byte bit = (byte)(1 << 7 - x % 8);			
			return (byte)((buf[bufIndex] & bit) == 0 ? 0 : 1);
		}
		/**
		 * Works like the byte[] version, with each Byte element unboxed before masking.
		 */
		public static byte getBitXY(Byte[] buf, int x, int y) {
			int scaleStep = TransportN5.MAX_COLS_COUNT / 8;
			int bufIndex = y * scaleStep + x / 8;
			byte bit = (byte)(1 << 7 - x % 8);			
			return (byte)((buf[bufIndex] & bit) == 0 ? 0 : 1);
		}
	}
}
