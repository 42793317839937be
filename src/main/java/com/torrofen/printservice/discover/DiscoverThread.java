package com.torrofen.printservice.discover;

import android.content.Context;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

/**
 * Base of the discovery threads: each searches one way (mDNS, SNMP, BJNP, USB, Bluetooth, SMB, ...)
 * for at most timeout milliseconds and reports what it finds to its listener.
 *
 * Where the broadcast and multicast probes go is a setting: the system property
 * "printservice.discover.address" replaces every broadcast and multicast target by that address
 * (for example 127.0.0.1), and "printservice.discover.mdns.port" the mDNS port 5353.
 */
public abstract class DiscoverThread extends Thread {

	public static final String TARGET_PROPERTY = "printservice.discover.address";
	public static final String MDNS_PORT_PROPERTY = "printservice.discover.mdns.port";

	protected final Context context;
	protected final int timeout;
	/** The ids of the printers looked for; null looks for all printers. */
	protected final Set<String> printerIds;
	/** The same set, under the name the SMB discovery uses (smb:// addresses to check). */
	protected final Set<String> urls;

	public DiscoverThread(Context context, int timeout, String name, Set<String> printerIds) {
		super(name);
		this.context = context;
		this.timeout = timeout;
		this.printerIds = printerIds;
		// Both fields hold the same set object, so a change made through one shows through the
		// other.
		this.urls = printerIds;
	}

	@Override
	public void run() {
	}

	/** Stops the search; the thread then reports what it found so far and ends. */
	public void destroy() {
		interrupt();
	}

	/** The address set by TARGET_PROPERTY, or null when discovery uses broadcast and multicast. */
	protected static InetAddress getTargetOverride() {
		String target = System.getProperty(TARGET_PROPERTY);
		// An empty property counts as unset.
		if (target == null || target.length() == 0) {
			return null;
		}
		try {
			return InetAddress.getByName(target);
		} catch (UnknownHostException e) {
			// An address that cannot be resolved is dropped silently, and discovery goes back to
			// broadcast.
			return null;
		}
	}

	/** The IPv4 broadcast addresses of the active interfaces (or the configured target address). */
	public static Vector<InetAddress> getBroadcastAddresses() {
		Vector<InetAddress> result = new Vector<InetAddress>();
		InetAddress target = getTargetOverride();
		// The override replaces every interface broadcast, so the result then holds this one
		// address.
		if (target != null) {
			result.add(target);
			return result;
		}
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
					// getBroadcast is null for IPv6 addresses, so only IPv4 broadcasts are
					// collected.
					InetAddress broadcast = address.getBroadcast();
					// Two interfaces on the same subnet would otherwise give the same address
					// twice.
					if (broadcast != null && !result.contains(broadcast)) {
						result.add(broadcast);
					}
				}
			}
		} catch (Exception e) {
			// A failure while listing keeps whatever addresses were collected before it.
			e.printStackTrace();
		}
		// When no interface gives a broadcast, the limited broadcast is used, so the result
		// normally holds at least one address.
		if (result.isEmpty()) {
			try {
				result.add(InetAddress.getByName("255.255.255.255"));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
