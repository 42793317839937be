/*
 * Describes an IPP transport with an empty name and a user agent, and builds a new TransportIPP
 * from these and the id and connection string on every getInstance call.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

public class TransportTypeIPP extends TransportType {

	private String userAgent;
	
	public TransportTypeIPP(String id, String connectionString, String userAgent) {
		super(id, connectionString);
		name = "";
		this.userAgent = userAgent;
	}

	@Override
	public Transport getInstance() {
		return new TransportIPP(id, connectionString, userAgent);
	}
	
}
