/*
 * Each value carries the address that HttpAsyncClient posts to, and comes back through
 * HttpResponseData.getMethod so a listener can tell requests apart. GET_REQUEST_TOKEN and
 * AUTO_GET_REQUEST_TOKEN share one address and differ only in that tag.
 */
package com.unicom.oauth.http;

import com.unicom.oauth.util.Constants;

/**
 * @Description: 请求类型，每种请求发往各自的地址；AUTO_MODE_REQUEST与MANUAL_MODE_REQUEST只用于回调，没有地址
 */
public enum Method {
	GET_REQUEST_TOKEN(Constants.ACCESS_TOKEN_URL),
	AUTO_GET_REQUEST_TOKEN(Constants.ACCESS_TOKEN_URL),
	GET_OPEN_ID(Constants.OPEN_ID_URL),
	NET_GET_USER_INFO_URL(Constants.USER_INFO_URL),
	GET_SSO_INFO(Constants.SSO_INFO_URL),
	GET_SSO_TOKEN_INFO(Constants.SSO_TOKEN_URL),
	AUTO_MODE_REQUEST(null),
	MANUAL_MODE_REQUEST(null);

	/** 请求地址 **/
	final String url;

	Method(String url) {
		this.url = url;
	}
}
