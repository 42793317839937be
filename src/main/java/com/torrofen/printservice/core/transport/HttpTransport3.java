package com.torrofen.printservice.core.transport;

import org.w3c.dom.Element;

/** PrintHand client (ptp://) transport under the name the device addresses use; serial names the client. */
public class HttpTransport3 extends TransportPHClient {

	private String serial;

	public HttpTransport3(String id, String address, String serial, Element xmlElement) {
		super(id, address, serial, xmlElement);
		// Kept here as well, so getSerial can return what was passed.
		this.serial = serial;
	}

	public String getSerial() {
		return serial;
	}
}
