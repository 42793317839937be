/*
 * Describes a BJNP transport by its id and connection string, with an empty name, and builds a new
 * TransportBJNP from them on each getInstance call.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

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
