/*
 * Encrypts text with AES in CBC mode with PKCS5 padding and returns single-line Base64. The key
 * and the IV are the UTF-8 bytes of the given strings.
 */
package com.king.naturally.spell.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 加密，服务器端以同样方式解密
 */
public class AESOperator {

	public static String Encrypt(String text, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key must come to 16, 24 or 32 UTF-8 bytes and the IV to exactly 16, or init throws;
		// every exception goes to the caller.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(iv.getBytes("UTF-8")));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
