package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

/**
 * Holds the saned address of a scanner ("sane://..."); scanning goes through SaneNative, so
 * nothing is sent over this transport.
 */
public class TransportSANE extends Transport {

	public TransportSANE(String id, String connectionString) {
		super(id, connectionString);
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		// No stream exists, because scanning goes through SaneNative. checkErrors and close have
		// nothing to do.
		return null;
	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception {
	}
}
