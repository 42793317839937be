/*
 * Accepts print data and discards it: the stream from getOutputStream ignores every byte written,
 * and connect, checkErrors and close do nothing.
 */
package com.torrofen.printservice.core.transport;

import java.io.IOException;
import java.io.OutputStream;

public class TransportStarMicronics extends Transport {

	public TransportStarMicronics(String id, String connectionString) {
		super(id, connectionString);
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		out = new StarMicronicsOutputStream();
		
		return out;
	}

	@Override
	public void connect() throws Exception { }

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception { }
	
	/**
	 * Only write(int) is overridden; OutputStream's array writes loop over it, so they discard
	 * data too.
	 */
	private class StarMicronicsOutputStream extends OutputStream {
		
		@Override
		public void write(int oneByte) throws IOException {
		}
	}
	
}
