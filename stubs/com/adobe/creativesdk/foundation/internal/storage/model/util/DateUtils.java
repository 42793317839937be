// Stand-in for the Adobe Creative SDK date helper: parses the storage service's RFC 3339 times.
package com.adobe.creativesdk.foundation.internal.storage.model.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/** Null for a null or unreadable value. */
	public static Date convert(String value) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
