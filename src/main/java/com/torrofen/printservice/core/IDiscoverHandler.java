/*
 * Receives printer discovery events: start and finish bracket the search of one named transport,
 * and printerReceived reports each printer found.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.IPrinter;

public interface IDiscoverHandler {

	public static final int START = 0;
	public static final int PRINTER_RECEIVED = 1;
	public static final int FINISH = 2;
	
	public void start(String transportName);
	public void printerReceived(IPrinter printer);
	public void finish(String transportName);
	
}
