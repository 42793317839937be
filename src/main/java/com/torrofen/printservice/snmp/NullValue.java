package com.torrofen.printservice.snmp;

/** The ASN.1 NULL, the value of every variable in a get request. */
public class NullValue extends SnmpObject {

	@Override
	public byte getTag() {
		return 0x05;
	}

	/**
	 * NULL has no contents, so it encodes as 0x05 0x00.
	 */
	@Override
	protected byte[] encodeContents() {
		return new byte[0];
	}

	@Override
	public String toString() {
		return "Null";
	}
}
