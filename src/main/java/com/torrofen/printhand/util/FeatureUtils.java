package com.torrofen.printhand.util;

/**
 * Features that differ between the app's editions.
 */
public class FeatureUtils {

	/** Documents (PDF, office, text) are offered besides images in this edition. */
	public static boolean isDocumentSupportEnabled() {
		// A constant, so callers' image-only branches never run in this edition.
		return true;
	}
}
