/*
 * Describes a transport with an empty name that carries a user agent and an XML element of printer
 * data. Each getInstance call hands both, with the id and connection string, to a new
 * TransportPHClient.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

import org.w3c.dom.Element;

public class TransportTypePHClient extends TransportType {

	private String userAgent;
	private Element printerData;
	
	public TransportTypePHClient(String id, String connectionString, String userAgent, Element in) {
		super(id, connectionString);
		this.userAgent = userAgent;
		name = "";
		printerData = in;
	}
	
	@Override
	public Transport getInstance() {
		return new TransportPHClient(id, connectionString, userAgent, printerData);
	}

}
