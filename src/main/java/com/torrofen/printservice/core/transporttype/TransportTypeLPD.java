/*
 * Describes an LPD transport by its id and connection string, with an empty name, and builds a new
 * TransportLPD from them on each getInstance call.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

public class TransportTypeLPD extends TransportType  {

	public TransportTypeLPD(String id, String connectionString) {
		super(id, connectionString);
		name = "";
	}

	@Override
	public Transport getInstance() {
		return new TransportLPD(id, connectionString);
	}

}
