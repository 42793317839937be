package com.torrofen.printhand.mail;

import java.util.Map;

/**
 * The incoming server of a mail account: its kind ("IMAP", "POP3"), address, security, login and
 * the kind's extra settings.
 */
public class ServerSettings {

	public final String type;
	public final String host;
	public final int port;
	public final ConnectionSecurity connectionSecurity;
	public final String authenticationType;
	public final String username;
	public final String password;
	public final Map<String, String> extra;

	public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
			String authenticationType, String username, String password, Map<String, String> extra) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.connectionSecurity = connectionSecurity;
		this.authenticationType = authenticationType;
		this.username = username;
		this.password = password;
		// The map is the one passed in, not a copy; the fields are final but its entries can
		// change.
		this.extra = extra;
	}
}
