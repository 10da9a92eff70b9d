/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding. Both directions derive the
 * key from the key text in the same way, so decrypt needs the same key text that encrypt was
 * given.
 */
package com.syvaro.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * AES 加解密: the key text is hashed to a 128-bit key, and the cipher text is stored as Base64.
 */
public class AES {

	private static SecretKeySpec key(String key) throws Exception {
		// The key is the first 16 bytes of the SHA-256 digest of the UTF-8 key text, so key text
		// of any length gives a 128-bit AES key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		byte[] k = new byte[16];
		System.arraycopy(digest, 0, k, 0, 16);
		return new SecretKeySpec(k, "AES");
	}

	public static String encrypt(String key, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(key));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String key, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(key));
		// The Base64 is decoded without line breaks, matching encrypt. Any decoding or padding
		// failure reaches the caller as an exception.
		return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
	}
}
