package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.core.transport.Transport;

/**
 * A way to reach a printer (protocol plus connection string); getInstance() opens a new transport
 * of that kind.
 */
public abstract class TransportType implements ITransportType {

	protected String id;
	protected String connectionString;
	protected String name;

	public TransportType() {
	}

	public TransportType(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getConnectionString() {
		return connectionString;
	}

	public abstract Transport getInstance();

	/** True when the host of the connection string is an IPv6 address ("[...]" or bare colons). */
	public boolean isIPv6() {
		if (connectionString == null) {
			return false;
		}
		String host = connectionString;
		int scheme = host.indexOf("://");
		if (scheme >= 0) {
			host = host.substring(scheme + 3);
		}
		// A bracketed host counts as IPv6 without further checks.
		if (host.startsWith("[")) {
			return true;
		}
		int slash = host.indexOf('/');
		if (slash >= 0) {
			host = host.substring(0, slash);
		}
		return host.indexOf(':') != host.lastIndexOf(':');
	}
}
