package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.ConnectionSecurity;

/**
 * A POP3 server: one folder, INBOX, and no flags kept on the server.
 */
public class Pop3Store extends Store {

	public Pop3Store(String host, int port, ConnectionSecurity security, String username, String password) {
		super(host, port, security, username, password);
	}

	@Override
	protected String protocol(boolean ssl) {
		// Only the SSL modes use pop3s; the STARTTLS modes start on plain pop3 and upgrade.
		return ssl ? "pop3s" : "pop3";
	}

	@Override
	protected int defaultPort(boolean ssl) {
		return ssl ? 995 : 110;
	}
}
