/*
 * A Transport whose open returns a new stream that drops every byte; connect and close do nothing
 * and readResponse always returns null, so a job sent here produces no output and reports no
 * error.
 */
package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

public class NullTransport extends Transport {

	public NullTransport(String id, String address) {
		super(id, address);
	}

	@Override
	public void connect() {
	}

	@Override
	public OutputStream open(boolean isAlertRequired) {
		outputStream = new DiscardStream();
		return outputStream;
	}

	@Override
	public String readResponse() {
		return null;
	}

	@Override
	public void close() {
	}

	private class DiscardStream extends OutputStream {
		@Override
		public void write(final int byteToWrite) {
		}
	}

}
