package com.torrofen.printhand.mail;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * An account the mail setup builds from a store URI: the URI is kept as the account's server, and
 * its login as the account's user name and password, so the account saves and loads as any other.
 */
public class MailAccount extends Account {

	private String email;
	private String transportUri;

	public void setEmail(String email) {
		this.email = email;
		// The email also becomes the alias, so the account shows under its address.
		setAlias(email);
	}

	public String getEmail() {
		return email;
	}

	public void setStoreUri(String storeUri) {
		// The whole URI is kept as the server, so getStoreUri returns it unchanged.
		setServerHost(storeUri);
		try {
			String userInfo = new URI(storeUri).getUserInfo();
			if (userInfo != null) {
				String[] parts = userInfo.split(":", -1);
				// With three or more fields the login is the last two, skipping an authentication
				// type in front; "PLAIN:bob:pw" gives user "bob".
				int user = parts.length >= 3 ? parts.length - 2 : 0;
				setUsername(URLDecoder.decode(parts[user], "UTF-8"));
				if (parts.length > user + 1) {
					setPassword(URLDecoder.decode(parts[user + 1], "UTF-8"));
				}
			}
		} catch (URISyntaxException e) {
			// A URI that does not parse still stays the server; the login keeps its former values.
			e.printStackTrace();
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getStoreUri() {
		return getServerHost();
	}

	/** The outgoing server, kept for sending; reading mail does not use it. */
	public void setTransportUri(String transportUri) {
		this.transportUri = transportUri;
	}

	public String getTransportUri() {
		return transportUri;
	}
}
