package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

public class TransportTypeStarMicronics extends TransportType {

	public TransportTypeStarMicronics(String id, String connectionString) {
		super(id, connectionString);
		// The fixed type name that getName returns.
		name = "StarMicronics";
	}

	@Override
	public Transport getInstance() {
		// Each call opens a new transport for the same id and connection string.
		return new TransportStarMicronics(id, connectionString);
	}

}
