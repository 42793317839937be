package com.torrofen.printservice.mdns;

import java.io.IOException;

/** A DNS resource record (RFC 1035 4.1.3): name, type, class, time to live and its data. */
public abstract class DnsRecord {

	/**
	 * Record type codes; DnsPacketIn keeps only these five and skips all others.
	 */
	public static final int TYPE_A = 1;
	public static final int TYPE_PTR = 12;
	public static final int TYPE_TXT = 16;
	public static final int TYPE_AAAA = 28;
	public static final int TYPE_SRV = 33;

	final String name;
	final int type;
	final int clazz;
	/**
	 * In seconds; written and read as two 16-bit halves.
	 */
	final int ttl;

	DnsRecord(String name, int type, int clazz, int ttl) {
		this.name = name;
		this.type = type;
		this.clazz = clazz;
		this.ttl = ttl;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getTtl() {
		return ttl;
	}

	/** Writes the record data (without the length in front of it). */
	abstract void write(DnsPacketOut out) throws IOException;

	/** Whether another record of the same type carries the same data. */
	abstract boolean sameValue(DnsRecord other);
}
