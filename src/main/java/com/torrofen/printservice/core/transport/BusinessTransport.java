package com.torrofen.printservice.core.transport;

import org.w3c.dom.Element;

/**
 * A printer of a business print server: userAgent is the client name sent as user agent, token
 * the session token, xmlElement the printer's details; pages go up with startPageUpload.
 */
public class BusinessTransport extends HttpTransport {

	public BusinessTransport(String id, String address, String userAgent, String token, Element xmlElement) {
		// The business constructor, so getToken returns this token and connect uses a 60 s timeout
		// without the cloud headers.
		super(id, address, userAgent, token, xmlElement);
	}
}
