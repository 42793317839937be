package com.torrofen.printservice.snmp;

import java.math.BigInteger;

/** An INTEGER, or an application integer type (Counter32, Gauge32, TimeTicks) with its own tag. */
public class SnmpInteger extends SnmpObject {

	private final byte tag;
	private final long value;

	public SnmpInteger(long value) {
		this((byte) 0x02, value);
	}

	SnmpInteger(byte tag, long value) {
		this.tag = tag;
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public byte getTag() {
		return tag;
	}

	@Override
	protected byte[] encodeContents() {
		// This is minimal two's complement, as BER wants. For example, 255 encodes as 0x00 0xFF
		// and -1 as 0xFF.
		return BigInteger.valueOf(value).toByteArray();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
