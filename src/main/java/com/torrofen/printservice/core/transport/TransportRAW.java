/*
 * Sends print data over a plain TCP socket. "pdl" in the connection string is replaced by "http"
 * so java.net.URL can parse the host and port. getOutputStream opens a new socket, connects using
 * the "timeout_raw" setting (default 15 s) as both connect and read timeout, and wraps the socket
 * in a BufferedOutputStream. checkErrors reads the printer's reply after output is shut down, and
 * close closes the stream and then the socket.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class TransportRAW extends Transport {
	
	public static final int TIMEOUT = 15 * 1000;
	
	private Socket socket = null;

	public TransportRAW(String id, String connectionString) {
		super(id, connectionString);
	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		socket = new Socket();
		connect();
		out = new BufferedOutputStream(socket.getOutputStream());
		return out;
	}

	@Override
	public void connect() throws Exception {
		// Every "pdl" in the string is replaced, not only the scheme. URL.getPort returns -1 when
		// no port is given, so the connection string must name one.
		URL url = new URL(connectionString.replaceAll("pdl", "http"));
		socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getSettingsManager().getIntValue("timeout_raw", TIMEOUT));
		socket.setSoTimeout(PrintersManager.getSettingsManager().getIntValue("timeout_raw", TIMEOUT));
	}

	@Override
	public void close() throws Exception {
		if (out != null) out.close();
		if (socket != null) socket.close();
	}

	@Override
	public String checkErrors() throws Exception {
		// Shutting down output ends the sending side, so checkErrors must come after all job data
		// and cannot be followed by more writes. The reply is then read until end of stream or a
		// quiet gap of 1 s.
		if (socket != null) {
			socket.setSoTimeout(1000);
			InputStream is = socket.getInputStream();
			socket.shutdownOutput();
			byte[] xbuf = new byte[4096];
			int z;
			String rs = "";
			try {
				while (true) {
					z = is.read(xbuf);
					if (z == -1) break;
					rs += new String(xbuf, 0, z);
				}
			} catch (SocketTimeoutException e) {}
			// An empty reply, or one whose first byte is zero, counts as success. A single
			// non-zero byte such as 2 gives "Error: Result code 2", and a longer reply is returned
			// as text.
			if ((rs.length() > 0) && (rs.getBytes()[0] != 0x00)) {
				return "Error: " + (rs.length() == 1 ? "Result code " + ((int)rs.getBytes()[0]) : rs);
			}
		}
		return null;
	}
}
