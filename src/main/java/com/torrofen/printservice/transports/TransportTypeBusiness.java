package com.torrofen.printservice.transports;

import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.TransportType;

import org.w3c.dom.Element;

public class TransportTypeBusiness extends TransportType {

	private String userAgent;
	private String token;
	private Element dat;
	
	public TransportTypeBusiness(String id, String connectionString, String userAgent, String token, Element dat) {
		super(id, connectionString);
		name = "business";
		this.userAgent = userAgent;
		this.token = token;
		this.dat = dat;
	}

	@Override
	public Transport getInstance() {
		return new TransportBusiness(id, connectionString, userAgent, token, dat);
	}
	
}
