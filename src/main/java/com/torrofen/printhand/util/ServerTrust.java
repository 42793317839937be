package com.torrofen.printhand.util;

/**
 * The servers whose certificates the user chose to trust (the "trustedServers" preference).
 */
public class ServerTrust {

	public static boolean isTrusted(String host) {
		// Passes the host as given; the answer comes from AppUtils.isTrustedServer.
		return AppUtils.isTrustedServer(host);
	}
}
