package com.torrofen.printservice.discover;

import java.net.InetAddress;
import java.net.NetworkInterface;

/** A network interface that discovery may send on, with its IPv6 link-local address if it has one. */
public class DiscoveryTarget {

	public final NetworkInterface networkInterface;
	public final InetAddress ipv6Address;
	public boolean enabled = true;

	/**
	 * ipv6Address is stored as given and may be null when the interface has no IPv6 link-local
	 * address. Every new target starts enabled.
	 */
	public DiscoveryTarget(NetworkInterface networkInterface, InetAddress ipv6Address) {
		this.networkInterface = networkInterface;
		this.ipv6Address = ipv6Address;
	}
}
