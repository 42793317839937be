package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

public class TransportTypeBJNP extends TransportType {

	public TransportTypeBJNP(String id, String connectionString) {
		super(id, connectionString);
		name = "";
	}

	@Override
	public Transport getInstance() {
		return new TransportBJNP(id, connectionString);
	}

}
