// Stand-in for the Microsoft Live SDK sign-in listener.
package com.microsoft.live;

public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);
	void onAuthError(LiveAuthException exception, Object userState);
}
