package com.torrofen.printhand.util;

import android.os.Build;

/**
 * What the platform's API level offers.
 */
public class ApiLevel {

	/** Preferences hold string sets from API 11 on. */
	public static boolean supportsStringSet() {
		// HONEYCOMB is API 11, where getStringSet and putStringSet appeared.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
