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
	 * Only a generic driver was found: the user is asked to take it or to pick one by hand.
	 */
	default boolean requiresConfirmation() {
		// Depends on isGeneric alone; a fallback driver that is not generic needs no confirmation.
		return isGeneric();
	}
}
