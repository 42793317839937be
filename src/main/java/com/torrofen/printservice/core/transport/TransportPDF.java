/*
 * Every operation is a no-op and getOutputStream returns null, so this transport opens no
 * connection and gives callers no stream to write to.
 */
package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

public class TransportPDF extends Transport {

	public TransportPDF(String id, String connectionString) {
		super(id, connectionString);
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		return null;
	}

	@Override
	public void connect() throws Exception { }

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception { }

}
