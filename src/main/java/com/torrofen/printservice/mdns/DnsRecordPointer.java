package com.torrofen.printservice.mdns;

import java.io.IOException;

/** A PTR record: a service type points to one service instance name. */
public class DnsRecordPointer extends DnsRecord {

	final String alias;

	public DnsRecordPointer(String name, int type, int clazz, int ttl, String alias) {
		super(name, type, clazz, ttl);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	void write(DnsPacketOut out) throws IOException {
		// The alias is written uncompressed.
		out.writeName(alias);
	}

	@Override
	boolean sameValue(DnsRecord other) {
		// Exact string match, so a difference in letter case counts as a different value.
		return alias.equals(((DnsRecordPointer) other).alias);
	}
}
