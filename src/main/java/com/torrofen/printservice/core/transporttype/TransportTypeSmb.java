/*
 * Describes an SMB transport by its id and connection string, with an empty name, and builds a new
 * TransportSmb from them on each getInstance call.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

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
