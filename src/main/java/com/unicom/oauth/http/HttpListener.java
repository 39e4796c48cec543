/*
 * Callbacks that HttpAsyncClient posts to the main thread, each receiving the request's Method and
 * data.
 */
package com.unicom.oauth.http;

/**
 * @Description: 网络请求结束后在主线程回调的接口
 */
public interface HttpListener {
	/**
	 * 服务器返回200及JSON
	 */
	public void onSuccess(HttpResponseData responseData);

	/**
	 * 服务器返回其他状态，或请求失败
	 */
	public void onFail(HttpResponseData responseData);

	/**
	 * 请求超时
	 */
	public void onTimeOut(HttpResponseData responseData);

	public void onProgress(HttpResponseData responseData, int progress);
}
