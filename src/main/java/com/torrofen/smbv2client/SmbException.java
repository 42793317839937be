package com.torrofen.smbv2client;

/** A failure while browsing or printing over SMB. */
public class SmbException extends Exception {

	public SmbException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public SmbException(String message, Throwable cause) {
		super(message, cause);
	}
}
