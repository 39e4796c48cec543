/*
 * Holds what HttpAsyncClient needs for one POST: the target Method, fallback data, the
 * already-encoded form body and the listener. The fields are package-private and are read directly
 * by HttpAsyncClient.
 */
package com.unicom.oauth.http;

import android.content.Context;

import org.json.JSONObject;

/**
 * @Description: 一次请求的参数
 */
public class HttpRequestParam {
	final Method method;
	/** 没有返回JSON时回调所带的数据 **/
	final JSONObject data;
	/** 表单参数 **/
	final String params;
	final HttpListener listener;

	public HttpRequestParam(Context context, Method method, JSONObject data, String params, boolean isShowProgress, HttpListener listener) {
		this.method = method;
		this.data = data;
		this.params = params;
		this.listener = listener;
	}
}
