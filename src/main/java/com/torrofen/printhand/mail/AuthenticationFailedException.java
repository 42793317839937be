package com.torrofen.printhand.mail;

/**
 * The server refused the user name and password, or the login exchange failed.
 */
public class AuthenticationFailedException extends MessagingException {

	public AuthenticationFailedException(String message) {
		super(message);
	}

	/**
	 * This form keeps the underlying cause.
	 */
	public AuthenticationFailedException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
