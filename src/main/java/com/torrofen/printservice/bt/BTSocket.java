package com.torrofen.printservice.bt;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A connected RFCOMM socket, over android.bluetooth.BluetoothSocket. */
public class BTSocket {

	private final BluetoothSocket socket;

	BTSocket(BluetoothSocket socket) {
		this.socket = socket;
	}

	/**
	 * Both streams belong to the wrapped socket; destroy() is the only close this class offers.
	 */
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public void destroy() throws IOException {
		socket.close();
	}
}
