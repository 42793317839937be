/*
 * Describes a raw transport named "RAW" by its id and connection string, and builds a new
 * TransportRAW from them on each getInstance call.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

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
