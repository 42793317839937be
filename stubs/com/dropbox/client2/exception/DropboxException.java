// Stand-in for the Dropbox SDK (API v1) exception.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
