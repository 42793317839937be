/*
 * Handler for discovery events, with three int constants named after its three event methods:
 * start, printer received and finish.
 */
package com.torrofen.printservice;

public interface IDiscoverHandler {
	
	public static final int START = 0;
	public static final int PRINTER_RECEIVED = 1;
	public static final int FINISH = 2;
	
	void start(String description);
	
	void finish(String description);
	
	void printerReceived(IPrinter printer);

}
