package com.torrofen.printservice.transports;

import android.content.Context;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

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
