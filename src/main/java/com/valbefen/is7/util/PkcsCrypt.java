package com.valbefen.is7.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a 16-character key and an IV given as 32 hex digits. Cipher text
 * travels as hex.
 */
public class PkcsCrypt {

	private final SecretKeySpec mKey;
	private final IvParameterSpec mIv;

	public PkcsCrypt(String key, String ivHex) {
		mKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
		mIv = new IvParameterSpec(hexToBytes(ivHex));
	}

	public byte[] encrypt(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] decrypt(String hex) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
		return cipher.doFinal(hexToBytes(hex));
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
					| Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}
}
