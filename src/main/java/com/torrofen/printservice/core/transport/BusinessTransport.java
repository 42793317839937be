package com.torrofen.printservice.core.transport;

import org.w3c.dom.Element;

/**
 * A printer of a business print server: contact is the client name sent as user agent, department
 * the session token, xmlElement the printer's details; pages go up with startPageUpload.
 */
public class BusinessTransport extends HttpTransport {

	public BusinessTransport(String id, String address, String contact, String department, Element xmlElement) {
		// Uses the business constructor: contact becomes the user agent and department becomes the
		// session token.
		super(id, address, contact, department, xmlElement);
	}
}
