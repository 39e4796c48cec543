package com.unicom.oauth.util;

import com.unicom.oauth.http.Method;

import org.json.JSONObject;

/**
 * @Description: OAuth在授权单次请求完成之后回调接口
 */
public interface WoOauthCallbackListener {
	/**
	 * 成功，当网络请求成功后应该被调用
	 * @param resultJSON 结果JSON
	 * @param method 请求类型,请参考Method.java
	 */
	public void onWoOauthSuccess(JSONObject resultJSON,Method method);
	
	/**
	 * 失败，当网络请求失败后应该被调用
	 * @param errorMsg 错误信息
	 * @param method 请求类型,请参考Method.java
	 */
	public void onWoOauthFail(String errorMsg,Method method);
	
	/**
	 * 授权遮罩层在遮罩网页加载完成后回调
	 */
	public void onWoOauthMongoliaLayerFinish();
	
}
