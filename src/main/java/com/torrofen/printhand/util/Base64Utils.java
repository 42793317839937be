package com.torrofen.printhand.util;

import android.util.Base64;

/**
 * Decodes the base64 bodies that the Gmail REST API returns; both the URL-safe and the standard
 * alphabet are read, with or without padding.
 */
public class Base64Utils {

	public static byte[] decode(byte[] source) throws Base64DecoderException {
		// Cloned so the caller's array is left unchanged.
		byte[] urlSafe = source.clone();
		for (int i = 0; i < urlSafe.length; i++) {
			// Standard characters are mapped to URL-safe ones, so a single URL_SAFE decode reads
			// both alphabets.
			if (urlSafe[i] == '+') {
				urlSafe[i] = '-';
			} else if (urlSafe[i] == '/') {
				urlSafe[i] = '_';
			}
		}
		try {
			return Base64.decode(urlSafe, Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Bad base64 input", e);
		}
	}
}
