// Stand-in for the Facebook SDK access token. The current token is the one the stand-in sign-in
// screen got (through CallbackManager), until logout.
package com.facebook;

import java.util.Date;

public class AccessToken {
	private static AccessToken current;

	private final String token;
	private final Date expires;

	public AccessToken(String token, Date expires) {
		this.token = token;
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return expires != null && new Date().after(expires);
	}
}
