/*
 * Bluetooth transport variant that hands out the socket's unbuffered output stream and offers an
 * input stream without connecting.
 */
package com.torrofen.printservice.core.transport;

import java.io.InputStream;
import java.io.OutputStream;

public class TransportBluetoothPrintstik extends TransportBluetooth {
	
	public TransportBluetoothPrintstik(String id, String connectionString) {
		super(id, connectionString);
	}
	
	/**
	 * Uses the socket opened by an earlier getOutputStream; this method never connects by itself.
	 */
	public InputStream getInputStream() throws Exception {
		return bt_socket.getInputStream();
	}
	
	@Override
	public void connect() throws Exception {
		super.connect();
	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		try {
			connect();
		} catch (Exception ex) {
			throw ex;
		}
		// The stream is not kept in out, so the inherited close destroys the socket without
		// closing this stream.
		return bt_socket.getOutputStream();
	}
}
