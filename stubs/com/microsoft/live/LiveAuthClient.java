// Stand-in for the Microsoft Live SDK sign-in client. The Live sign-in service cannot be reached
// from this machine: there is no stored session, and a login attempt ends in onAuthError.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {
	private final String clientId;

	public LiveAuthClient(Context context, String clientId) {
		this.clientId = clientId;
	}

	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		listener.onAuthError(new LiveAuthException("Live sign-in is not available"), null);
	}

	public void logout(LiveAuthListener listener) {
		listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
	}
}
