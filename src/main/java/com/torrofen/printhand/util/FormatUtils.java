package com.torrofen.printhand.util;

import java.util.Locale;

/**
 * Number parsing and size texts for the file lists.
 */
public class FormatUtils {

	/** The number in the text, or 0 when it holds none. */
	public static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** A byte count as "512 B", "1.5 KB", "2.0 MB" or "1.1 GB". */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size;
		int unit = -1;
		// Stops at TB, so larger sizes show as thousands of TB. Example: 1536 bytes gives "1.5
		// KB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
