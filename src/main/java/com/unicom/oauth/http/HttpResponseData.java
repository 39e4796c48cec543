/*
 * Holds the immutable result handed to an HttpListener; only classes in this package can build
 * one. errorMsg is null on success.
 */
package com.unicom.oauth.http;

import org.json.JSONObject;

/**
 * @Description: 一次请求的结果
 */
public class HttpResponseData {
	private Method method;
	private JSONObject data;
	private String errorMsg;

	HttpResponseData(Method method, JSONObject data, String errorMsg) {
		this.method = method;
		this.data = data;
		this.errorMsg = errorMsg;
	}

	public Method getMethod() {
		return method;
	}

	public JSONObject getData() {
		return data;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
