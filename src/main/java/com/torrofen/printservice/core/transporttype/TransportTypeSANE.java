/*
 * Describes a transport named "SANE" and builds a new TransportSANE from its id and connection
 * string on every getInstance call.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

public class TransportTypeSANE extends TransportType {

	public TransportTypeSANE(String id, String connectionString) {
		// Calls the no-argument super constructor and then assigns id and connectionString
		// directly, rather than passing them to super.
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
