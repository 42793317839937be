package com.torrofen.printservice;

/**
 * Reports of one discoverer thread: started, finished (by name) and each printer found.
 */
public interface DiscoveryCallback {
	/**
	 * name tells the discoverer threads apart; the finished report uses the same name.
	 */
	void onDiscoverStarted(String name);

	void onDiscoverFinished(String name);

	void onPrinterReceived(Printer printer);
}
