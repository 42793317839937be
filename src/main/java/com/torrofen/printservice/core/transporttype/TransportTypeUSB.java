/*
 * Describes a transport named "USB" that keeps an Android Context. Each getInstance call hands the
 * context, id and connection string to a new TransportUSB, which needs the context to reach the
 * USB service.
 */
package com.torrofen.printservice.core.transporttype;

import android.content.Context;

import com.torrofen.printservice.core.transport.*;

public class TransportTypeUSB extends TransportType {

	private Context context;
	
	public TransportTypeUSB(Context context, String id, String connectionString) {
		super(id, connectionString);
		name = "USB";
		this.context = context;
	}

	@Override
	public Transport getInstance() {
		return new TransportUSB(id, connectionString, context);
	}

}
