/*
 * Stand-in for the Base64 helper that the app's billing utilities came with. It hands on to the
 * JDK's java.util.Base64: encode gives the standard alphabet with padding, decode reads it, and
 * decodeWebSafe reads the URL-safe alphabet ('-' and '_'), padding optional.
 */
package com.valbefen.is7.util;

public class Base64 {

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

	public static byte[] decodeWebSafe(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getUrlDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
