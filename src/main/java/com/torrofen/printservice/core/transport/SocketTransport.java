/*
 * Sends raw print data over a TCP socket and can then read a short status reply. open creates a
 * new socket, calls connect, and wraps the output in a BufferedOutputStream. readResponse shuts
 * down the output side and gathers whatever the device sends until the stream ends or input pauses
 * for a second; close closes the buffered stream and then the socket.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class SocketTransport extends Transport {

	private Socket socket = null;
	
	public SocketTransport(String id, String address) {
		super(id, address);
	}

	@Override
	public void connect() throws IOException {
		URL url = new URL(address.replaceAll("pdl", "http"));
		socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getAdvancedSettings().getInt("timeout_raw"));
		socket.setSoTimeout(PrintersManager.getAdvancedSettings().getInt("timeout_raw"));
	}
	
	@Override
	public OutputStream open(boolean isAlertRequired) {
		try {
			socket = new Socket();
			connect();
			outputStream = new BufferedOutputStream(socket.getOutputStream());
			return outputStream;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String readResponse() {
		try {
			if (null == socket) {
				return null;
			}
			// A one-second pause in the reply ends the read loop through SocketTimeoutException.
			socket.setSoTimeout(1000);
			InputStream inStream = socket.getInputStream();
			socket.shutdownOutput();
			byte[] buffer = new byte[4096];
			int bytes;
			String result = "";
			try {
				while ((bytes = inStream.read(buffer)) != -1) {
					result += new String(buffer, 0, bytes);
				}
			} catch (SocketTimeoutException e) {}
			// An empty reply, or one whose first byte is zero, means success and gives null; a
			// single nonzero byte 3 gives "Error: Result code 3", and longer replies are returned
			// as text.
			if (result.length() > 0 && result.getBytes()[0] != 0) {
				return "Error: " + (result.length() == 1 ? "Result code " + result.getBytes()[0] : result);
			}
			return null;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void close() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (socket != null) {
				// The field is not cleared, so readResponse after close still sees the closed
				// socket.
				socket.close();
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
