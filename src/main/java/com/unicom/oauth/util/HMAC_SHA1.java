/*
 * Computes a raw HMAC-SHA1 of a text under a text key using the standard JCE Mac. The 20-byte
 * digest is returned without hex or Base64 encoding.
 */
package com.unicom.oauth.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description: HMAC_SHA1加密类
 */
public class HMAC_SHA1 {
	private static final String MAC_NAME = "HmacSHA1";
	/**
	 * String.getBytes replaces characters that US-ASCII cannot encode with '?', so texts or keys
	 * that differ only in non-ASCII characters give the same MAC.
	 */
	private static final String ENCODING = "US-ASCII";

	/**
	 * 使用 HMAC-SHA1 签名方法对对encryptText进行签名
	 * @param encryptText
	 *            被签名的字符串
	 * @param encryptKey
	 *            密钥
	 * @return 签名结果
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 * @throws java.security.InvalidKeyException
	 */
	public static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
		// A new Mac is created on every call, so calls share no state.
		Mac mac = Mac.getInstance(MAC_NAME);
		SecretKeySpec secret = new SecretKeySpec(encryptKey.getBytes(ENCODING),MAC_NAME);
		mac.init(secret);
		byte []data=encryptText.getBytes(ENCODING);
		// doFinal returns the 20-byte SHA-1 based MAC of the whole encoded text.
		return mac.doFinal(data);
	}

}
