package com.torrofen.printservice.mdns;

/** A question: the name, and the record type and class asked for (class 1 = IN). */
public class DnsQuestion {

	final String name;
	final int type;
	/**
	 * The top mDNS bit is carried here on output; DnsPacketIn clears it on input.
	 */
	final int clazz;

	public DnsQuestion(String name, int type, int clazz) {
		this.name = name;
		this.type = type;
		this.clazz = clazz;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
