/*
 * Computes a client's reply to a CRAM-MD5 challenge. The base64 nonce is decoded and hashed with
 * HMAC-MD5 keyed by the password, and the reply is the base64 of the user name, a space and the
 * hex digest. computeCramMd5 is the string form of hmacMd5Response.
 */
package com.torrofen.printhand.mail;

import java.security.MessageDigest;

import lombok.SneakyThrows;

/**
 * Implementation of the CRAM-MD5 SASL authentication mechanism.
 */
public class CramMd5Auth {

	/**
	 * Computes the response string for a CRAM-MD5 challenge.
	 */
	@SneakyThrows
	public static String computeCramMd5(String username, String password,
			String b64Nonce) {
		// @SneakyThrows lets the checked AuthenticationFailedException leave without a throws
		// clause; any other failure is wrapped in one.
		try {
			byte[] nonce = b64Nonce.getBytes("US-ASCII");
			byte[] b64CRAMString = hmacMd5Response(username, password, nonce);
			return new String(b64CRAMString, "US-ASCII");
		} catch (AuthenticationFailedException afe) {
			throw afe;
		} catch (Exception e) {
			throw new AuthenticationFailedException("This shouldn't happen", e);
		}
	}

	public static byte[] hmacMd5Response(String username, String password,
			byte[] b64Nonce) throws AuthenticationFailedException {
		try {
			byte[] nonce = Base64Util.decodeBase64(b64Nonce);
			// Characters outside US-ASCII become '?' in the key.
			byte[] pwbytes = password.getBytes("US-ASCII");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			/*
			 * The next step is to compute the HMAC MD5 as described in RFC 2104
			 * and RFC 1321.
			 */
			byte ipad[] = new byte[64];
			byte opad[] = new byte[64];
			byte[] secretBytes;
            // Keys longer than the 64-byte MD5 block are hashed first, as HMAC requires; shorter
            // keys are zero-padded by the 64-byte arrays.
            if (pwbytes.length > 64) {
            	secretBytes = md5.digest(pwbytes);
            } else {
            	secretBytes = pwbytes;
            }
            System.arraycopy(secretBytes, 0, ipad, 0, secretBytes.length);
            System.arraycopy(secretBytes, 0, opad, 0, secretBytes.length);
            // 0x36 and 0x5c are the HMAC inner and outer pads, applied over all 64 bytes.
            for (int j = 0; j < ipad.length; j++) {
            	ipad[j] ^= 0x36;
            }
            for (int j = 0; j < opad.length; j++) {
            	opad[j] ^= 0x5c;
            }
            md5.update(ipad);
            // digest() resets the MessageDigest, so the outer update below starts a fresh hash.
            byte[] firstPass = md5.digest(nonce);
            md5.update(opad);
            firstPass = md5.digest(firstPass);
            byte[] challengeResponse = ((username + " " + new String(
                    HexUtil.encodeHex(firstPass))).getBytes("US-ASCII"));
            return Base64Util.encodeBase64(challengeResponse);
		} catch (Exception e) {
			throw new AuthenticationFailedException(
					"Something went wrong during CRAM-MD5 computation",
					e);
		}
	}
}
