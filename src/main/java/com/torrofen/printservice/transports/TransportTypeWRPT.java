package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

public class TransportTypeWRPT extends TransportType {

	public TransportTypeWRPT(String id, String connectionString) {
		super(id, connectionString);
		name = "";
	}

	@Override
	public Transport getInstance() {
		return new TransportWRPT(id, connectionString);
	}

}
