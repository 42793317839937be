package com.torrofen.printhand.util;

/**
 * Thrown when a text is not valid base64.
 */
public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}

	/**
	 * Keeps the platform decoder's exception as the cause.
	 */
	public Base64DecoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
