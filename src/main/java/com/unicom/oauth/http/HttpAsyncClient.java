/*
 * Posts a URL-encoded form on a new background thread and reports the outcome to the request's
 * HttpListener on the main thread. request starts the thread. send does the blocking exchange and
 * returns a Runnable already bound to the matching callback. That Runnable is posted to the main
 * looper, so listeners never run on the network thread. Status 200 goes to onSuccess; any other
 * status, an I/O failure or an unparsable body goes to onFail; a socket timeout goes to onTimeOut.
 */
package com.unicom.oauth.http;

import android.os.Handler;
import android.os.Looper;

import com.unicom.oauth.util.Constants;
import com.unicom.oauth.util.SyncHttp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 在后台线程POST表单，在主线程回调结果
 */
public class HttpAsyncClient {
	private static HttpAsyncClient instance = null;

	/**
	 * Creates the single instance on first use; synchronized so two threads making the first call
	 * cannot each build one.
	 */
	public static synchronized HttpAsyncClient getInstance() {
		if (instance == null) {
			instance = new HttpAsyncClient();
		}
		return instance;
	}

	public void request(final HttpRequestParam param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// send runs on this worker thread, and only the finished callback is handed to the
				// main looper.
				new Handler(Looper.getMainLooper()).post(send(param));
			}
		}).start();
	}

	/**
	 * 发送请求，返回在主线程通知监听者的回调
	 */
	private Runnable send(HttpRequestParam param) {
		final HttpListener listener = param.listener;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(param.method.url).openConnection();
			conn.setConnectTimeout(Constants.HTTP_TIME_OUT);
			conn.setReadTimeout(Constants.HTTP_TIME_OUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(param.params.getBytes(Constants.ENCODE_HTTP));
			out.close();
			int status = conn.getResponseCode();
			boolean ok = status == HttpURLConnection.HTTP_OK;
			// If the error stream is null, SyncHttp.read returns an empty string, the JSONObject
			// constructor throws JSONException, and the catch below reports onFail.
			JSONObject data = new JSONObject(SyncHttp.read(ok ? conn.getInputStream() : conn.getErrorStream()));
			final HttpResponseData response = new HttpResponseData(param.method, data, ok ? null : data.optString("msg"));
			return ok ? () -> listener.onSuccess(response) : () -> listener.onFail(response);
		} catch (SocketTimeoutException e) {
			final HttpResponseData response = new HttpResponseData(param.method, param.data, Constants.TIME_OUT);
			return () -> listener.onTimeOut(response);
		} catch (IOException | JSONException e) {
			final HttpResponseData response = new HttpResponseData(param.method, param.data, e.getMessage());
			return () -> listener.onFail(response);
		}
	}
}
