/*
 * Base64-encodes bytes with the standard alphabet A–Z, a–z, 0–9, + and /, which a static block
 * builds, turning each group of up to 3 bytes into 4 characters padded with '='.
 */
package com.torrofen.printservice.util;

/**
 * Base64 encoder
 */
public class Base64Encoder {
	
	private static char[] ALPHABET = new char[64];
	private static byte[] DECODE_TABLE;
	
	static {
		char c;
		int i;
		for (c = 'A', i=0; c<='Z'; c++, i++)	ALPHABET[i] = c;
		for (c = 'a'; c<='z'; c++, i++)			ALPHABET[i] = c;
		for (c = '0'; c<='9'; c++, i++)			ALPHABET[i] = c;
		ALPHABET[i++] = '+';
		ALPHABET[i++] = '/';
		
		// Maps each 7-bit character code to its 6-bit value, with -1 for characters outside the
		// alphabet.
		DECODE_TABLE = new byte[128];
        for (i = 0; i < DECODE_TABLE.length; i++)
        	DECODE_TABLE[i] = -1;
        for (i = 0; i < 64; i++)
        	DECODE_TABLE[ALPHABET[i]] = (byte) i;
	}
	
	public static String encodeString(String s) {
		// getBytes uses the platform default charset, so non-ASCII text may encode differently
		// between platforms.
		return new String(encode(s.getBytes()));
	}
	
	public static char[] encode(byte[] arr) {
		return encodeBytes(arr, arr.length);
	}

	public static char[] encodeBytes(byte[] arr, int length) {
		// Example with length 4: count is 2, so 8 chars are produced; outLen is (16 + 2) / 3 = 6,
		// so positions 6 and 7 become '='.
		int count  = (length + 2) / 3;
		int outLen = ((length * 4 + 2) / 3);
		char[] out = new char[count * 4];
		int ip = 0;
		int op = 0;
		while (ip < length) {
			int i0 = arr[ip++] & 0xff;
			// Bytes past length read as zero, so only the first length bytes of arr are encoded.
			int i1 = ip < length ? arr[ip++] & 0xff : 0;
			int i2 = ip < length ? arr[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 0x3)  << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3f;
			out[op++] = ALPHABET[o0];
			out[op++] = ALPHABET[o1];
			out[op] = op < outLen ? ALPHABET[o2] : '='; op++;
			out[op] = op < outLen ? ALPHABET[o3] : '='; op++;
		}
		return out;
	}
}
