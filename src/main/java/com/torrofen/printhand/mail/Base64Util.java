package com.torrofen.printhand.mail;

import android.util.Base64;

/**
 * Base64 for the SASL exchanges, without line breaks.
 */
public class Base64Util {

	public static byte[] decodeBase64(byte[] data) {
		// NO_WRAP keeps each SASL line unbroken.
		return Base64.decode(data, Base64.NO_WRAP);
	}

	public static byte[] encodeBase64(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}
}
