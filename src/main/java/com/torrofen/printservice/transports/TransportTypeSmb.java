package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

public class TransportTypeSmb extends TransportType {

	public TransportTypeSmb(String id, String connectionString) {
		super(id, connectionString);
		name = "";
	}

	@Override
	public Transport getInstance() {
		return new TransportSmb(id, connectionString);
	}
	
}
