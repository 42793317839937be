// Stand-in for the Microsoft Live SDK sign-in exception.
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {
	public LiveAuthException(String message) {
		super(message);
	}
}
