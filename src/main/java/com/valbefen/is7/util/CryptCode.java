package com.valbefen.is7.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Random key material and its hex form.
 */
public class CryptCode {

	public static String bytesToHex(byte[] bytes) {
		return PkcsCrypt.bytesToHex(bytes);
	}

	public static byte[] generateIv(int size) throws NoSuchAlgorithmException {
		byte[] iv = new byte[size];
		SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
		return iv;
	}
}
