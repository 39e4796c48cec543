/*
 * Performs blocking HTTP GETs and reads response bodies on the caller's thread; HttpAsyncClient
 * also uses read.
 */
package com.unicom.oauth.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description: 同步的HTTP请求，在调用者的线程上执行
 */
public class SyncHttp {

	/**
	 * GET url?params
	 * @return 响应内容
	 * @throws IOException 连接失败或状态不是200
	 */
	public String httpGet(String url, String params, Context context) throws IOException {
		// The "?" is always appended, so empty params leave a trailing "?".
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + params).openConnection();
		conn.setConnectTimeout(Constants.HTTP_TIME_OUT);
		conn.setReadTimeout(Constants.HTTP_TIME_OUT);
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			// For example, a 404 status throws an IOException whose message is "HTTP 404".
			throw new IOException("HTTP " + status);
		}
		return read(conn.getInputStream());
	}

	/**
	 * 读出响应内容，没有内容时为空字符串
	 */
	public static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		try {
			// Copies in 4096-byte chunks until read returns -1.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Closed in finally, so the stream is released even when a read fails.
			in.close();
		}
		// Decoding once after every byte is collected avoids splitting a multi-byte character
		// across a chunk boundary.
		return out.toString(Constants.ENCODE_HTTP);
	}
}
