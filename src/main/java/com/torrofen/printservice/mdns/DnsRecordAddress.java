package com.torrofen.printservice.mdns;

import java.io.IOException;
import java.net.InetAddress;

/** An A (IPv4) or AAAA (IPv6) record: the address of a host name. */
public class DnsRecordAddress extends DnsRecord {

	final InetAddress address;

	public DnsRecordAddress(String name, int type, int clazz, int ttl, InetAddress address) {
		super(name, type, clazz, ttl);
		this.address = address;
	}

	public InetAddress getAddress() {
		return address;
	}

	@Override
	void write(DnsPacketOut out) throws IOException {
		// Writes 4 bytes for an IPv4 or 16 for an IPv6 address.
		byte[] bytes = address.getAddress();
		out.writeBytes(bytes, 0, bytes.length);
	}

	@Override
	boolean sameValue(DnsRecord other) {
		// other must be a DnsRecordAddress, or the cast throws; equality compares the address
		// bytes.
		return address.equals(((DnsRecordAddress) other).address);
	}
}
