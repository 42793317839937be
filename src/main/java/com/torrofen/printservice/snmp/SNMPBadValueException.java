package com.torrofen.printservice.snmp;

/** An SNMP message or value that can't be encoded or decoded. */
public class SNMPBadValueException extends Exception {

	/**
	 * Thrown for malformed BER, bad object identifiers and unexpected message shapes.
	 */
	public SNMPBadValueException(String message) {
		super(message);
	}
}
