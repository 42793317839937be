package com.torrofen.printhand.services;

import com.torrofen.printhand.PrintHand;

/**
 * The parts of the libraries screen this edition offers.
 */
public class FeatureFlags {

	/** The printer driver libraries can be downloaded and removed. */
	public static boolean isDriverLibrariesEnabled() {
		return true;
	}

	/** Scanning is offered unless a restricted profile turned it off ("sourceScan"). */
	public static boolean isScanEnabled() {
		// With the key absent, the default of false leaves scanning on.
		return !PrintHand.getRestictionsPreferences().getBoolean("sourceScan", false);
	}
}
