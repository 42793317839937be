package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;

import n5.client.N5Connection;
import n5.library.core.N5Client;

/**
 * Binds this process to the N5 printer service through the client's one connection.
 */
public class ServiceProxy {
	public static final String SERVICE_PACKAGE = "com.rensalix.n5service";
	public static final String SERVICE_ACTION = "com.rensalix.n5service.BIND";

	private boolean bound = false;

	/**
	 * False when the service is not installed.
	 */
	public synchronized boolean bind(Context context) {
		N5Connection connection = N5Client.getConnection();
		connection.setContext(context);
		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		return bound;
	}

	public synchronized void unbind(Context context) {
		if (bound) {
			context.unbindService(N5Client.getConnection());
			// Unbinding gets no disconnect callback: the connection releases what it set up on
			// connect, and does nothing when it is not connected.
			N5Client.getConnection().onServiceDisconnected(null);
			bound = false;
		}
	}

	public boolean isConnected() {
		return N5Client.getConnection().isBound();
	}
}
