// Stand-in for the Evernote SDK exception for a session that cannot be used or ended.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
