/*
 * Print transport over BJNP. Every getOutputStream call creates a new BJNPSocket, either probes or
 * connects it, and returns its output stream as the job stream. The bjnp scheme is rewritten to
 * http only so that URL can parse the host and port. close shuts the stream and then the socket,
 * and checkErrors always reports no error.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.bjnp.BJNPSocket;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

public class TransportBJNP extends Transport {
	BJNPSocket bjnp_socket = null;
	public static final int CHECK_TIMEOUT = 15000;
	public static final int CONNECT_TIMEOUT = 3 * 60 * 1000;
	
	public TransportBJNP(String id, String connectionString) {
		super(id, connectionString);
	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		bjnp_socket = new BJNPSocket();
		if (check) {
			URL url = new URL(connectionString.replaceAll("bjnp", "http"));
	        // Check mode only probes the printer within CHECK_TIMEOUT (15000 ms) instead of
	        // opening a job connection.
	        bjnp_socket.check(new InetSocketAddress(url.getHost(), url.getPort()), CHECK_TIMEOUT);
		} else connect();
		out = bjnp_socket.getOutputStream();
		return out;
	}
	
	@Override
	public void connect() throws Exception {
		URL url = new URL(connectionString.replaceAll("bjnp", "http"));
		// The timeout comes from the timeout_bjnp_connect setting and defaults to 3 * 60 * 1000 =
		// 180000 ms. bjnp_socket must already exist, since only getOutputStream creates it.
		bjnp_socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), PrintersManager.getSettingsManager().getIntValue("timeout_bjnp_connect", CONNECT_TIMEOUT));
	}

	@Override
	public void close() throws Exception {
		if (out != null) out.close();
		if (bjnp_socket != null) bjnp_socket.close();
	}
	
	@Override
	public String checkErrors() throws Exception {
		return null;
	}

}
