package com.rensalix.n5library.printer;

import java.io.IOException;

import n5.output.PrinterOutput;

/**
 * The printer's text stream (PrinterOutput's writer). Raw bytes go through the same writer, whose
 * ISO-8859-1 encoding gives back each byte unchanged, so they keep their place among the text.
 */
public class PrtTextStream {

	public static void flush() throws IOException {
		PrinterOutput.flush();
	}

	/**
	 * A write that fails (the service is not bound) is dropped.
	 */
	public static void writeRaw(byte[] data) {
		char[] chars = new char[data.length];
		for (int i = 0; i < data.length; i++) {
			// The mask maps bytes -128..-1 to chars 128..255. Without it they would become
			// 65408..65535, which ISO-8859-1 cannot encode.
			chars[i] = (char) (data[i] & 0xff);
		}
		try {
			PrinterOutput.writer.write(chars);
		} catch (IOException e) {
			// not bound
		}
	}
}
