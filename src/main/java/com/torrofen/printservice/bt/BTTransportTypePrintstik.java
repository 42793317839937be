package com.torrofen.printservice.bt;

import com.torrofen.printservice.core.Transport;

public class BTTransportTypePrintstik extends BTTransportType {

	public BTTransportTypePrintstik(final String id, final String connectionString) {
		super(id, connectionString);
	}

	@Override
	public Transport getInstance() {
		// Produces the Printstik transport, which adds input stream access.
		return new BTTransportPrintstik(id, connectionString);
	}

}
