package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

public class TransportTypeSANE extends TransportType {

	public TransportTypeSANE(String id, String connectionString) {
		super();
		this.id = id;
		this.connectionString = connectionString;
		name = "SANE";
	}

	@Override
	public Transport getInstance() {
		return new TransportSANE(id, connectionString);
	}


}
