package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.ConnectionSecurity;

import java.util.Properties;

/**
 * An IMAP server.
 */
public class ImapStore extends Store {

	/** How the login is sent: in the clear over the connection, or as a CRAM-MD5 answer. */
	public enum AuthType {
		PLAIN,
		CRAM_MD5
	}

	private final AuthType authType;

	public ImapStore(String host, int port, ConnectionSecurity security, AuthType authType, String username, String password) {
		super(host, port, security, username, password);
		this.authType = authType;
	}

	public AuthType getAuthType() {
		return authType;
	}

	@Override
	protected String protocol(boolean ssl) {
		return ssl ? "imaps" : "imap";
	}

	@Override
	protected int defaultPort(boolean ssl) {
		// Used only when the URI names no port.
		return ssl ? 993 : 143;
	}

	@Override
	protected void configure(Properties props, String prefix) {
		// PLAIN adds nothing and leaves Jakarta Mail's default mechanisms; CRAM-MD5 limits the
		// login to that one.
		if (authType == AuthType.CRAM_MD5) {
			props.setProperty(prefix + "auth.mechanisms", "CRAM-MD5");
		}
	}
}
