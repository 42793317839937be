/*
 * Opens a Bluetooth RFCOMM connection to the remote device named by connectionString on the
 * default adapter, and hands out the socket's output stream. Each getOutputStream call connects
 * again before wrapping that stream. close shuts the stream and destroys the socket. Connect
 * failures are printed, reported to PrintersManager and rethrown.
 */
package com.torrofen.printservice.bt;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Transport;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class BTTransport extends Transport {

	BTSocket bt_socket = null;

	public BTTransport(final String id, final String connectionString) {
		super(id, connectionString);
	}

	@Override
	public OutputStream getOutputStream(final boolean check) throws Exception {
		// try to connect
		try {
			connect();
		} catch (Exception e) {
			throw e;
		}
		out = new BufferedOutputStream(bt_socket.getOutputStream(), 1024);
		return out;
	}

	@Override
	public void connect() throws Exception {
		try {

			// connect
			BTAdapter ba = BTAdapter.getDefault();
			BTDevice bd = ba.getRemoteDevice(connectionString);

			// Ids containing "printstik" use the insecure RFCOMM connect, and all other ids use
			// the plain one.
			if (id.contains("printstik")) {
				try {
					bt_socket = bd.connectInsecureRfcommSocket();
				} catch (Exception ex) {
					ex.printStackTrace();
					PrintersManager.reportThrowable(ex);
					throw ex;
				}
			} else {
				try {
					bt_socket = bd.connectRfcommSocket();
				} catch (Exception ex) {
					ex.printStackTrace();
					PrintersManager.reportThrowable(ex);
					throw ex;
				}
			}

		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void close() throws Exception {

		// Every close call blocks for 5 seconds before anything is closed.
		Thread.sleep(5000);

		if (out != null) {
			out.close();
		}

		if (bt_socket != null) {
			bt_socket.destroy();
		}
	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

}
