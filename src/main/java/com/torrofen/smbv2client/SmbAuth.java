package com.torrofen.smbv2client;

import java.io.Serializable;

/** SMB credentials: domain (may be null), user name and password; ANONYMOUS logs in as guest. */
public class SmbAuth implements Serializable {

	/**
	 * A single shared instance is enough, since all fields are final.
	 */
	public static final SmbAuth ANONYMOUS = new SmbAuth(null, "", "");

	private final String domain;
	private final String login;
	private final String password;

	public SmbAuth(String domain, String username, String password) {
		this.domain = domain;
		this.login = username;
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
}
