// Stand-in for the Adobe Creative SDK sign-in manager. There is no Adobe ID service here, so no user
// is ever signed in.
package com.adobe.creativesdk.foundation.auth;

public class AdobeUXAuthManager {
	private static final AdobeUXAuthManager shared = new AdobeUXAuthManager();
	private boolean authenticated = false;

	public static AdobeUXAuthManager getSharedAuthManager() {
		return shared;
	}

	public synchronized boolean isAuthenticated() {
		return authenticated;
	}

	public synchronized void logout() {
		authenticated = false;
	}
}
