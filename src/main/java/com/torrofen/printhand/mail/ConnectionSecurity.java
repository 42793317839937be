package com.torrofen.printhand.mail;

/**
 * Enumeration of possible connection security methods.
 */
public enum ConnectionSecurity {
	/**
	 * Security modes for a mail server connection, plain or encrypted.
	 */
	NONE,

	STARTTLS_OPTIONAL,

	STARTTLS_REQUIRED,

	SSL_TLS_OPTIONAL,

	SSL_TLS_REQUIRED
}
