/*
 * A Transport that reaches a device through HpDeviceSocket. Construction already opens one
 * connection and reports failures instead of throwing them. Each open closes any earlier socket
 * and builds a new one, with a full handshake, before returning its framed output stream; close
 * closes that stream, then the socket, and drops the socket.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class HpSocketTransport extends Transport {

	private Socket socket = null;
	
	/**
	 * HpDeviceSocket uses this to find the firmware directory.
	 */
	Context context;
	/** The printer id; it ends with the device's vendor and product ids. */
	final String uri;
	
	public HpSocketTransport(String id, String address, Context context) {
		super(id, address);
		this.context = context;
		this.uri = id;
		try {
			reconnect();
		} catch (Exception e) {
			PrintersManager.reportError(e);
			e.printStackTrace();
		}
	}

	private void reconnect() throws IOException {
		// An already closed socket is skipped, and a failed close is reported while a new socket
		// is still built.
		if (socket != null && ! socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				PrintersManager.reportError(e);
				e.printStackTrace();
			}
		}
		socket = new HpDeviceSocket(this);
	}

	@Override
	public OutputStream open(boolean isAlertRequired) {
		try {
			reconnect();
			outputStream = socket.getOutputStream();
			return outputStream;
		} catch (Throwable e) {
			// Checked IOExceptions pass through unwrapped even though open declares none.
			throw rethrow(e);
		}
	}

	@Override
	public void connect() {
	}

	@Override
	public String readResponse() {
		// Device replies are never read here.
		return null;
	}

	@Override
	public void close() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (socket != null) {
				socket.close();
				// Clearing the field makes a second close skip the socket.
				socket = null;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows checked exceptions without wrapping them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
