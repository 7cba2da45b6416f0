/*
 * Encrypts text to Base64 and decrypts it back with AES, turning every error into null.
 */
package com.vellalia.sdk.wxpay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES/ECB/PKCS5Padding, 密钥为key的UTF-8字节, 密文为Base64文本 */
public class AESUtils {

	/**
	 * Returns null on any failure, such as a key whose UTF-8 form is not 16, 24 or 32 bytes; the
	 * tests' 16-character ASCII key gives AES-128.
	 */
	public static String encrypt(String text, String key) {
		try {
			byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	public static String decrypt(String text, String key) {
		try {
			// NO_WRAP on both sides means the Base64 text has no line breaks. Bad Base64, a wrong
			// key or broken padding all end in null.
			byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
