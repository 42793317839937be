/*
 * Holds a DNS record whose value is a raw byte array that is written to a packet unchanged and
 * compared with another record byte by byte.
 */
package com.torrofen.printservice.mdns;

import java.io.IOException;

public class DnsRecordText extends DnsRecord {

	byte[] text;

	public DnsRecordText(String name, int type, int clazz, int ttl, byte[] text) {
		super(name, type, clazz, ttl);
		this.text = text;
	}

	void write(DnsPacketOut out) throws IOException {
		out.writeBytes(text, 0, text.length);
	}

	boolean sameValue(DnsRecord other) {
		// The cast has no type check, so other must be a DnsRecordText or a ClassCastException is
		// thrown.
		DnsRecordText txt = (DnsRecordText) other;
		if (txt.text.length != text.length) {
			return false;
		}
		for (int i = text.length; i-- > 0;) {
			if (txt.text[i] != text[i]) {
				return false;
			}
		}
		return true;
	}

	public byte[] getText() {
		return text;
	}

}
