package com.torrofen.printservice.snmp;

import java.nio.charset.StandardCharsets;

/** An OCTET STRING (or an IpAddress, tag 0x40, shown dotted); text is one char per byte (ISO-8859-1). */
public class OctetString extends SnmpObject {

	private final byte tag;
	private final byte[] bytes;

	public OctetString(String text) {
		// Chars up to U+00FF become one byte each and come back unchanged from toString.
		this((byte) 0x04, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	OctetString(byte tag, byte[] bytes) {
		this.tag = tag;
		this.bytes = bytes;
	}

	@Override
	public byte getTag() {
		return tag;
	}

	@Override
	protected byte[] encodeContents() {
		return bytes;
	}

	@Override
	public String toString() {
		// An IpAddress of exactly four bytes shows as dotted decimal. Any other length shows as
		// text.
		if (tag == 0x40 && bytes.length == 4) {
			return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
		}
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
