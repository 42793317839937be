/*
 * Holds one option value in two linked forms: text in rawValue and bytes in byteBuffer, with each
 * constructor building one form from the other. Types 0–2 become a 4-byte little-endian int: a
 * bool as 1 or 0, an integer as itself, and a fixed-point number as value×65536. Type 3 becomes
 * null-terminated UTF-8. For strings, the display name is swapped for a resource string when
 * SaneNative.localStrings knows the text, which needs the context that SaneNative.saneInit stores.
 * compareTo orders values by type first and then by a rule for each type.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.core.scan.SaneNative;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

class ParameterValue2 extends BaseParameterValue {
	// value type codes: 0 bool, 1 integer, 2 fixed point (16.16), 3 string
	int valueType;

	/**
	 * Returned by getId. When built from bytes, a fixed-point value is formatted for the locale,
	 * e.g. "1,500000".
	 */
	String rawValue;
	/**
	 * Equal to rawValue except for string values found in localStrings.
	 */
	String localizedName;
	/**
	 * Holds 4 bytes for types 0–2 and the string bytes plus a zero for type 3; it stays null if
	 * UTF-8 encoding fails or the type is unknown.
	 */
	ByteBuffer byteBuffer;

	ParameterValue2(int t, String v) {
		valueType = t;
		rawValue = v;
		localizedName = rawValue;
		// A null string becomes "", so getName never returns null for type 3.
		if (t == 3) {
			if (localizedName == null) {
				localizedName = "";
			}
			// Matching is exact and case-sensitive: "Gray" maps to sanestr_gray, but "gray" keeps
			// its raw text.
			Integer strId = SaneNative.localStrings.get(localizedName);
			if (strId != null) {
				localizedName = SaneNative.getAppContext().getResources().getString(strId);
			}
		}
		switch(t) {
		case 0:
			if (byteBuffer == null) {
				byteBuffer = ByteBuffer.allocate(4);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			}
			// Only the exact text "true" stores 1; "True" or any other text stores 0.
			byteBuffer.putInt(0, rawValue.equals("true") ? 1 : 0);
			break;
		case 2: {
				// Commas become dots so that locale-formatted text parses: "1,5" gives 1.5 and
				// (int)(1.5×65536) = 98304; the cast truncates toward zero.
				float realValue = Float.parseFloat(rawValue.replace(",", "."));
				int fixedValue = (int)(realValue * 65536f);
				byteBuffer = ByteBuffer.allocate(4);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				byteBuffer.putInt(0, fixedValue);
			}
			break;
		case 1: {
				// Text such as "1.0" makes parseInt throw NumberFormatException.
				int intValue = Integer.parseInt(rawValue);
				byteBuffer = ByteBuffer.allocate(4);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				byteBuffer.putInt(0, intValue);
			}
			break;
		case 3: {
				byte[] name = null;
				try {
					name = rawValue.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (name != null) {
					// Copies the bytes and adds a terminating zero, so "abc" becomes 61 62 63 00.
					byte[] bytes = new byte[name.length+1];
					for (int i = 0; i < name.length; i++) {
						bytes[i] = name[i];
					}
					bytes[name.length] = 0;
					byteBuffer = ByteBuffer.wrap(bytes);
				} else {
					byteBuffer = null;
				}
			}
			break;
		}
	}

	/**
	 * wrap does not copy, so later changes to b show through getBytes; rawValue is decoded once
	 * and does not follow them.
	 */
	ParameterValue2(int t, byte[] b) {
		valueType = t;
		byteBuffer = ByteBuffer.wrap(b);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		rawValue = decodeValue(t, b);
		localizedName = rawValue;
		if (t == 3) {
			if (localizedName == null) {
				localizedName = "";
			}
			Integer strId = SaneNative.localStrings.get(localizedName);
			if (strId != null) {
				localizedName = SaneNative.getAppContext().getResources().getString(strId);
			}
		}
	}

	/**
	 * Reads the first 4 bytes in the buffer's order and divides by 65536, so 98304 gives 1.5.
	 */
	public static double toFixed(ByteBuffer b) {
		return (double)b.getInt(0) / 65536.0;
	}

	@Override
	public String getId() {
		return rawValue;
	}

	@Override
	public String getName() {
		return localizedName;
	}

	@Override
	public int compareTo(Parameter another) {
		// another must be a ParameterValue2, or the cast throws ClassCastException.
		ParameterValue2 i = (ParameterValue2)another;
		int cmp = valueType - i.valueType;
		if (cmp != 0) {
			return cmp;
		}
		// For types 1 and 2 the text length decides first, so "9" sorts before "10" and "3" before
		// "-5"; only texts of equal length compare by number.
		cmp = rawValue.length() - i.rawValue.length();
		switch (valueType) {
		case 0:
			return byteBuffer.getInt(0)-i.byteBuffer.getInt(0);
		case 2:
			if (cmp == 0) {
				// The difference is scaled by 100 and truncated, so 1.5 and 1.505 give (int)(−0.5)
				// = 0 and count as equal.
				return (int)((toFixed(byteBuffer) - toFixed(i.byteBuffer)) * 100);
			} else {
				return cmp;
			}
		case 1:
			if (cmp == 0 && byteBuffer.capacity() == 4) {
				return byteBuffer.getInt(0)-i.byteBuffer.getInt(0);
			} else {
				return cmp;
			}
		case 3:
			// String values compare lexicographically by their raw text.
			return getId().compareTo(i.rawValue);
		}
		return 0;
	}

	@Override
	public byte[] getBytes() {
		// Returns the backing array itself; for strings it includes the trailing zero.
		return byteBuffer.array();
	}

	/**
	 * Decodes up to the first zero byte or the end of the array, so {61,62,0,63} gives "ab".
	 */
	private static String readCString(byte[] byteBuffer) {
		String encoded = null;
		int pos = 0;
		while (pos < byteBuffer.length && byteBuffer[pos] != 0) {
			pos++;
		}
		try {
			encoded = new String(byteBuffer, 0, pos, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return encoded;
	}

	private static String decodeValue(int t, byte[] b) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(b);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		switch (t) {
		case 0:
			return byteBuffer.getInt(0) == 0 ? "false" : "true";
		case 2:
			// Gives six decimals with the locale's separator, e.g. "1.500000" or "1,500000".
			return String.format(Locale.getDefault(), "%f", toFixed(byteBuffer));
		case 1:
			// A freshly wrapped buffer is at position 0, so the relative getInt reads the same int
			// as getInt(0).
			return String.format("%d", byteBuffer.getInt());
		case 3:
			return readCString(b);
		}
		return null;
	}
}
