/*
 * Describes a TPL transport by its id and connection string, with an empty name, and builds a new
 * TransportTPL from them on each getInstance call.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

public class TransportTypeTPL extends TransportType {

	public TransportTypeTPL(String id, String connectionString) {
		super(id, connectionString);
		name = "";
	}

	@Override
	public Transport getInstance() {
		return new TransportTPL(id, connectionString);
	}

}
