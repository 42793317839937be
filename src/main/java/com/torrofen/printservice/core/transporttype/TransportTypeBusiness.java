/*
 * Holds the settings for a business transport: the SSL validation flag, user agent, token and an
 * XML element. Each getInstance call passes all of them, with the id and connection string, to a
 * new TransportBusiness.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

import org.w3c.dom.Element;

public class TransportTypeBusiness extends TransportType {

	private String userAgent;
	private String token;
	private Element dat;
	private boolean disableSslValidation;
	
	public TransportTypeBusiness(String id, String connectionString, boolean disableSslValidation, String userAgent, String token, Element dat) {
		super(id, connectionString);
		this.disableSslValidation = disableSslValidation;
		name = "business";
		this.userAgent = userAgent;
		this.token = token;
		this.dat = dat;
	}

	@Override
	public Transport getInstance() {
		return new TransportBusiness(id, connectionString, disableSslValidation, userAgent, token, dat);
	}
	
}
