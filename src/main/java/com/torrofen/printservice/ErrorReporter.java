package com.torrofen.printservice;

/**
 * Error reporting of the print engine; hands every error to the listener that PrintersManager holds.
 */
public class ErrorReporter {

	public static void reportError(Throwable t) {
		PrintersManager.reportError(t);
	}

	// An error that the caller handles itself; it is only recorded.
	public static void handleSilentException(Throwable t) {
		PrintersManager.reportError(t);
	}

	/**
	 * All three methods forward to PrintersManager.reportError in the same way.
	 */
	public static void report(Throwable t) {
		PrintersManager.reportError(t);
	}

}
