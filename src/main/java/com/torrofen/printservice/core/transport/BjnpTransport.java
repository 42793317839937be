package com.torrofen.printservice.core.transport;

/** Canon BJNP transport under the name the device addresses use. */
public class BjnpTransport extends TransportBJNP {

	public BjnpTransport(String id, String address) {
		// Adds nothing to TransportBJNP; only the class name differs.
		super(id, address);
	}
}
