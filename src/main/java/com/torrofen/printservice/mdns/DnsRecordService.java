package com.torrofen.printservice.mdns;

import java.io.IOException;

/** An SRV record: the host and port a service instance is reached at. */
public class DnsRecordService extends DnsRecord {

	final int priority;
	final int weight;
	final int port;
	final String server;

	public DnsRecordService(String name, int type, int clazz, int ttl, int priority, int weight, int port, String server) {
		super(name, type, clazz, ttl);
		this.priority = priority;
		this.weight = weight;
		this.port = port;
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	@Override
	void write(DnsPacketOut out) throws IOException {
		// Priority, weight, port, then target, in SRV data order.
		out.writeShort(priority);
		out.writeShort(weight);
		out.writeShort(port);
		out.writeName(server);
	}

	@Override
	boolean sameValue(DnsRecord other) {
		DnsRecordService service = (DnsRecordService) other;
		// Priority and weight are left out; server must match exactly.
		return port == service.port && server.equals(service.server);
	}
}
