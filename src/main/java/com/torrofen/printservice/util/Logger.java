package com.torrofen.printservice.util;

import android.util.Log;

/** Debug logging of the print service, to the Android log. */
public class Logger {

	/**
	 * Goes to logcat at DEBUG level under the given tag.
	 */
	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
