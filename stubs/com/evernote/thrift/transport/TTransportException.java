// Stand-in for the Evernote SDK's (Thrift) transport exception.
package com.evernote.thrift.transport;

public class TTransportException extends Exception {
	public TTransportException(String message) {
		super(message);
	}
}
