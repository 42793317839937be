package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

public class TransportTypeRAW extends TransportType {

	public TransportTypeRAW(String id, String connectionString) {
		super(id, connectionString);
		name = "RAW";
		
	}

	@Override
	public Transport getInstance() {
		return new TransportRAW(id, connectionString);
	}

}
