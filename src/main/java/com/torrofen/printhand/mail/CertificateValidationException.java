package com.torrofen.printhand.mail;

/**
 * Exception that is thrown when some kind of certificate error has occurred.
 */
public class CertificateValidationException extends MessagingException {
	/**
	 * Carries a certificate error with its cause to the messaging layer.
	 */
	public CertificateValidationException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
