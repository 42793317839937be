// Stand-in for the Adobe Creative SDK logger: writes to the Android log.
package com.adobe.creativesdk.foundation.internal.utils.logging;

import android.util.Log;

public class AdobeLogger {
	public static void log(Level level, String tag, String message) {
		log(level, tag, message, null);
	}

	public static void log(Level level, String tag, String message, Throwable error) {
		switch (level) {
			case DEBUG:
				Log.d(tag, String.valueOf(message), error);
				break;
			case INFO:
				Log.i(tag, String.valueOf(message), error);
				break;
			case WARN:
				Log.w(tag, String.valueOf(message), error);
				break;
			default:
				Log.e(tag, String.valueOf(message), error);
				break;
		}
	}
}
