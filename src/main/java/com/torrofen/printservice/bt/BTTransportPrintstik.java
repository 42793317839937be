/*
 * Bluetooth transport variant that returns the raw, unbuffered socket output stream and also
 * exposes the socket's input stream.
 */
package com.torrofen.printservice.bt;

import java.io.InputStream;
import java.io.OutputStream;

public class BTTransportPrintstik extends BTTransport {

	public BTTransportPrintstik(final String id, final String connectionString) {
		super(id, connectionString);
	}

	/**
	 * Usable only after a connect has set bt_socket; before that it throws NullPointerException.
	 */
	public InputStream getInputStream() throws Exception {
		return bt_socket.getInputStream();
	}

	@Override
	public void connect() throws Exception {
		// default
		super.connect();
	}

	@Override
	public OutputStream getOutputStream(final boolean check) throws Exception {
		// try to connect
		try {
			connect();
		} catch (Exception e) {
			throw e;
		}

		return bt_socket.getOutputStream();
	}
}
