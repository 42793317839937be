// Stand-in for the Microsoft Live SDK request listener.
package com.microsoft.live;

public interface LiveOperationListener {
	void onComplete(LiveOperation operation);
	void onError(LiveOperationException exception, LiveOperation operation);
}
