package com.torrofen.printhand.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * The header fields of a MIME part, in order; names compare without case and may repeat.
 */
public class MimeHeader {

	private final List<String[]> fields = new ArrayList<String[]>();

	public void addHeader(String name, String value) {
		fields.add(new String[]{name, value});
	}

	public void setHeader(String name, String value) {
		// Replaces every field of that name and moves the field to the end.
		removeHeader(name);
		addHeader(name, value);
	}

	public void removeHeader(String name) {
		// Going backwards keeps indices still to visit from shifting on removal.
		for (int i = fields.size() - 1; i >= 0; i--) {
			if (fields.get(i)[0].equalsIgnoreCase(name)) {
				fields.remove(i);
			}
		}
	}

	/** The values of every field of that name, or null when there is none. */
	public String[] getHeader(String name) {
		List<String> values = new ArrayList<String>();
		for (String[] field : fields) {
			if (field[0].equalsIgnoreCase(name)) {
				values.add(field[1]);
			}
		}
		return values.isEmpty() ? null : values.toArray(new String[values.size()]);
	}

	public String getFirstHeader(String name) {
		String[] values = getHeader(name);
		// getHeader never returns an empty array, so values[0] exists.
		return values == null ? null : values[0];
	}
}
