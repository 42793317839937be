// Stand-in for the Facebook SDK access token. Facebook sign-in is not available here, so there is no
// current token unless one is set.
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
