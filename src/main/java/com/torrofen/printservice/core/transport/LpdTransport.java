package com.torrofen.printservice.core.transport;

/** LPD (RFC 1179) transport under the name the device addresses use. */
public class LpdTransport extends TransportLPD {

	public LpdTransport(String id, String address) {
		// Adds nothing to TransportLPD; only the class name differs.
		super(id, address);
	}
}
