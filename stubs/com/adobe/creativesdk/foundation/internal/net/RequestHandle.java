// Stand-in for the Adobe Creative SDK handle of a pending request.
package com.adobe.creativesdk.foundation.internal.net;

public class RequestHandle {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
