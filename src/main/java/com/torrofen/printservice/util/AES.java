package com.torrofen.printservice.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding, for the 16-byte challenge of the TPL print servers: the
 * transport sets the key, then encrypts the block the server sent.
 */
public class AES {

	private SecretKeySpec key;

	public void setKey(byte[] key) {
		// An empty array clears the key, so encrypt then throws.
		this.key = key.length == 0 ? null : new SecretKeySpec(key, "AES");
	}

	/** Encrypts whole 16-byte blocks; fails when no key of 16, 24 or 32 bytes is set. */
	public byte[] encrypt(byte[] data) throws IOException {
		if (key == null) {
			throw new IOException("no AES key set");
		}
		try {
			// With NoPadding, data that is not a whole number of 16-byte blocks makes doFinal
			// throw. That failure is passed on as an IOException.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
