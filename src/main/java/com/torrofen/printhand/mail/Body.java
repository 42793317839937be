package com.torrofen.printhand.mail;

import java.io.InputStream;

/**
 * Source of message content as a stream.
 */
public interface Body {
	/**
	 * Retrieve an InputStream that represents the body.
	 */
	InputStream getInputStream() throws MessagingException;
}
