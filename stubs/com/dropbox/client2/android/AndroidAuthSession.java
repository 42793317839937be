// Stand-in for the Dropbox SDK (API v1) Android session. The v1 sign-in cannot be reached from this
// machine: authentication never succeeds, so a session is linked only by a stored token pair.
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
	private final AppKeyPair appKeyPair;
	private final AccessType accessType;
	private AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		this.appKeyPair = appKeyPair;
		this.accessType = accessType;
	}

	public void startAuthentication(Context context) {
		Log.w("AndroidAuthSession", "Dropbox sign-in is not available");
	}

	public boolean authenticationSuccessful() {
		return false;
	}

	public String finishAuthentication() throws IllegalStateException {
		throw new IllegalStateException("No authentication to finish");
	}

	public synchronized AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public synchronized void setAccessTokenPair(AccessTokenPair pair) {
		accessTokenPair = pair;
	}

	public synchronized boolean isLinked() {
		return accessTokenPair != null;
	}

	public synchronized void unlink() {
		accessTokenPair = null;
	}
}
