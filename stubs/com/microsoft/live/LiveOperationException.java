// Stand-in for the Microsoft Live SDK request exception.
package com.microsoft.live;

public class LiveOperationException extends Exception {
	public LiveOperationException(String message) {
		super(message);
	}

	public LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
