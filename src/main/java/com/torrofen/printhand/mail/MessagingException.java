package com.torrofen.printhand.mail;

/**
 * A failure of the mail store: connecting, logging in, reading folders or messages.
 */
public class MessagingException extends Exception {

	public MessagingException(String message) {
		super(message);
	}

	/**
	 * Keeps the Jakarta Mail exception as the cause.
	 */
	public MessagingException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
