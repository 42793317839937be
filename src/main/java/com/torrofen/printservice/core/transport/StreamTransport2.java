package com.torrofen.printservice.core.transport;

import java.io.InputStream;

/**
 * A transport that can also read what the printer answers on the connection that
 * getOutputStream opened (Bluetooth and USB transports).
 */
public interface StreamTransport2 {

	/**
	 * The printer's input stream; connects first when no connection is open. check has the meaning
	 * it has for getOutputStream (a test of the connection) and does not change what is read.
	 */
	InputStream getInputStream(boolean check) throws Exception;
}
