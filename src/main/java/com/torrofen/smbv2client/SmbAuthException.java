package com.torrofen.smbv2client;

/** The server refused the credentials (logon failure or access denied). */
public class SmbAuthException extends SmbException {

	/**
	 * This is also an SmbException, so catch it before the general type.
	 */
	public SmbAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
