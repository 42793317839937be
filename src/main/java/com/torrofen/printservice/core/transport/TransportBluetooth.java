/*
 * Print transport over Bluetooth RFCOMM to the device whose address is the connection string. Each
 * getOutputStream opens a new socket and wraps its stream in a 1024-byte buffer. getInputStream
 * reuses a held socket and connects only when none is held. close waits, closes the buffered
 * stream, then destroys the socket and clears both fields, so the next call reconnects.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.bt.BTAdapter;
import com.torrofen.printservice.bt.BTDevice;
import com.torrofen.printservice.bt.BTSocket;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransportBluetooth extends Transport implements StreamTransport2 {
	
	protected BTSocket bt_socket = null;
	
	public TransportBluetooth(String id, String connectionString) {
		super(id, connectionString);
	}
	
	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		try {
			connect();
		} catch (Exception ex) {
			throw ex;
		}
		// Output is buffered in 1024-byte blocks, so data can stay unsent until a flush or close.
		out = new BufferedOutputStream(bt_socket.getOutputStream(), 1024);
		return out;
	}
	
	@Override
	public InputStream getInputStream(boolean check) throws Exception {
		if (bt_socket == null) {
			connect();
		}
		return bt_socket.getInputStream();
	}
	
	@Override
	public void connect() throws Exception {
		try {
			BTAdapter ba = BTAdapter.getDefault();
			BTDevice bd = ba.getRemoteDevice(connectionString);
			// A transport whose id contains printstik uses the insecure RFCOMM connect; all others
			// use the plain one. Either failure is printed, reported through PrintersManager and
			// rethrown.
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
		} catch (Exception ex) {
			throw ex;
		}
	}

	@Override
	public void close() throws Exception {
		Thread.sleep(5000); // delay before closing the connection
		if (out != null) {
			out.close();
			out = null;
		}
		if (bt_socket != null) {
			bt_socket.destroy();
			bt_socket = null;
		}
	}
	
	@Override
	public String checkErrors() throws Exception {
		return null;
	}	
	
}
