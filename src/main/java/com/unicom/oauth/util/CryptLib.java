/*
 * Encrypts text with AES in CBC mode under a fixed key and IV and returns single-line Base64, so
 * the output can go into a form field or URL unchanged.
 */
package com.unicom.oauth.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description: AES(CBC, PKCS5Padding)加密，服务器以同样的密钥与向量解密
 */
public class CryptLib {
	private static final String KEY = "WagarPassMarkKey";
	private static final String IV = "WagarPassMarkIv0";
	private static final String CHARSET = "UTF-8";

	/**
	 * @return 密文的Base64文本，不换行
	 */
	public String defaultEncrypt(String plainText) throws GeneralSecurityException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Cipher.init throws if the key's UTF-8 bytes are not a valid AES key length (16, 24 or
		// 32) or the IV's bytes are not 16 long, the AES block size.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(CHARSET), "AES"), new IvParameterSpec(IV.getBytes(CHARSET)));
		return Base64.encodeToString(cipher.doFinal(plainText.getBytes(CHARSET)), Base64.NO_WRAP);
	}
}
