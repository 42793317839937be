/*
 * Wraps another stream and forwards each write, flush and close to it, adding the number of bytes
 * written to the public length counter so callers can read the total that passed through.
 */
package com.torrofen.printservice.util;

import java.io.IOException;
import java.io.OutputStream;

public class ProxyOutputStream extends OutputStream {

	OutputStream out;
	public int length;

	public ProxyOutputStream(OutputStream out) {
		this.out = out;
		length = 0;
	}

	@Override
	public void write(int dat) throws IOException {
		out.write(dat);
		length++;
	}

	@Override
	public void write(byte[] dat) throws IOException {
		out.write(dat);
		length += dat.length;
	}

	@Override
	public void write(byte[] dat, int pos, int len) throws IOException {
		out.write(dat, pos, len);
		length += len;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

}
