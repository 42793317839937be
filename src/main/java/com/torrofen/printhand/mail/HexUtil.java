package com.torrofen.printhand.mail;

/**
 * Lower-case hex digits of a byte array.
 */
public class HexUtil {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static char[] encodeHex(byte[] data) {
		// Masking after the shift drops the sign bits; byte 0xA5 gives 'a' then '5'.
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = DIGITS[data[i] & 0x0f];
		}
		return out;
	}
}
