package com.torrofen.printservice;

/**
 * A driver that can serve a discovered printer.
 */
public interface DriverInfo {
	String getDeviceId();

	String getDisplayName();

	boolean isGeneric();

	/**
	 * A driver to use only when no other fits; listed last.
	 */
	boolean isFallback();

	/**
	 * The driver's library pack must be fetched before it can print; the user is asked first.
	 */
	boolean needsDownload();

	/**
	 * Only a generic driver was found: the user is asked to take it or to pick one by hand.
	 */
	default boolean requiresConfirmation() {
		return isGeneric();
	}
}
