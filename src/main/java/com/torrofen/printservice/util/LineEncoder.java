package com.torrofen.printservice.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses 1-bit raster lines for the Canon raster driver: each line is XOR-ed with the line
 * before it (the reference line) and the result is written PackBits-coded. A line equal to its
 * reference is written as the single byte 0x80 (a PackBits no-op). At the end of a block the
 * reference restarts from a blank line, which the caller does by passing a new blank lastLine.
 */
public class LineEncoder {

	private final int bytesPerLine;
	private final boolean invert;
	private final OutputStream out;
	private int lines;

	public LineEncoder(int width, int height, boolean invert, OutputStream out) {
		// Rows are whole bytes: width 576 gives 72 bytes and width 577 gives 73. Shorter lines are
		// padded with zero bytes and longer ones are cut off.
		this.bytesPerLine = (width + 7) / 8;
		this.invert = invert;
		this.out = out;
	}

	public void encodeLine(byte[] line, byte[] lastLine) throws IOException {
		encodeLine(line, lastLine, false);
	}

	public void encodeLine(byte[] line, byte[] lastLine, boolean endOfBlock) throws IOException {
		byte[] delta = new byte[bytesPerLine];
		boolean same = true;
		for (int i = 0; i < bytesPerLine; i++) {
			byte b = i < line.length ? line[i] : 0;
			if (invert) b = (byte) ~b;
			byte r = lastLine != null && i < lastLine.length ? lastLine[i] : 0;
			// The reference is inverted like the line only after the first line of a block, so a
			// blank reference stays all zero bits.
			if (invert && lastLine != null && lines > 0) r = (byte) ~r;
			delta[i] = (byte) (b ^ r);
			if (delta[i] != 0) same = false;
		}
		if (same) {
			out.write(0x80);
		} else {
			packBits(delta);
		}
		lines++;
		if (endOfBlock) {
			out.flush();
			// With the count reset, the next line takes its reference as given.
			lines = 0;
		}
	}

	/**
	 * Example: the delta {5,5,5,1,2} is written as FE 05 01 01 02.
	 */
	private void packBits(byte[] data) throws IOException {
		int i = 0;
		while (i < data.length) {
			int run = 1;
			while (i + run < data.length && run < 128 && data[i + run] == data[i]) run++;
			if (run > 1) {
				// A repeat of 2 to 128 bytes is written as 1-run, which is -1 to -127. Only its
				// low byte goes out, so a run of 128 gives 0x81.
				out.write(1 - run);
				out.write(data[i]);
				i += run;
			} else {
				int start = i;
				int len = 0;
				// A literal stops before two equal bytes so they can start a repeat. It holds at
				// most 128 bytes and is written as len-1.
				while (i < data.length && len < 128 && (i + 1 >= data.length || data[i] != data[i + 1])) {
					i++;
					len++;
				}
				if (len == 0) continue;
				out.write(len - 1);
				out.write(data, start, len);
			}
		}
	}

}
