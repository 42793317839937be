package com.torrofen.printservice;

/**
 * Told when the service's state changes for the user: the licence server answered (pages
 * allowed, welcome text) and the known printers may have changed.
 */
public interface PrintServiceListener {
	void onActivated();

	default void onPrintersUpdated() {
		// Defaults to onActivated, so one override covers both events.
		onActivated();
	}
}
