// Stand-in for the Microsoft Live SDK session: the access token of a signed-in user.
package com.microsoft.live;

public class LiveConnectSession {
	private final String accessToken;

	public LiveConnectSession(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
