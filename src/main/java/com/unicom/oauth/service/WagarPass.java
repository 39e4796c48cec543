/*
 * Sends the requests of the SSO, token and gateway flows and turns their asynchronous results into
 * listener callbacks. Asynchronous requests go through HttpAsyncClient with this object as the
 * HttpListener, and the three callbacks dispatch on the response's Method constant. The token flow
 * is a chain: the SSO token response leads, depending on the mode, either to an access-token
 * request or to an open-id request. The token fields saved in between are read when the open-id
 * response arrives. getNetNumber is the one blocking call and hands back the raw response text.
 */
package com.unicom.oauth.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.unicom.oauth.http.HttpAsyncClient;
import com.unicom.oauth.http.HttpListener;
import com.unicom.oauth.http.HttpRequestParam;
import com.unicom.oauth.http.HttpResponseData;
import com.unicom.oauth.http.Method;
import com.unicom.oauth.util.SyncHttp;
import com.unicom.oauth.util.WoOauthCallbackListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WagarPass implements HttpListener {
	private static final String TAG = "WagarPass";
	WoOauthCallbackListener listener;
	private Context context;
	/**
	 * mode, access_token and expires_in carry state between the requests of one token chain, so
	 * one instance serves one chain at a time.
	 */
	private String mode = "";
	private String access_token = "";
	private String expires_in = "";
	private JSONObject jsons = null;

	
	String httpMethod = "";
	String params = "";
	SharedPreferences share ;
	/**
	 * Without a context or listener, this instance can only serve getNetNumber, which takes its
	 * context as an argument.
	 */
	public WagarPass() {
		
	}
	public WagarPass(Context context) {
		this.context = context;
	}
	
	public WagarPass(Context context, WoOauthCallbackListener listener_) {
		this.context = context;
		this.listener = listener_;
	}
	
	
	public void getUserInfo(String client_id,String access_token,String openid) {
		try {
			String paramStr = WogarOAuth.getUserInfoParams(client_id,access_token,openid);
			// The result arrives later in onSuccess under NET_GET_USER_INFO_URL and is passed to
			// the listener unchanged.
			HttpAsyncClient.getInstance().request(
					new HttpRequestParam(context,
							Method.NET_GET_USER_INFO_URL, new JSONObject(),
							paramStr, false, this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
/**
 * 获取网关取号
 */
	public String getNetNumber(String client_id, String clt, String callback_url,String mode, Context context) {
		// Blocks the calling thread on SyncHttp.httpGet. Any exception is printed and leaves
		// response null, which NetGetNumber treats as failure.
		String response = null;
		String url = "https://api.oauth-provider.example/oauth2/authorize";
		try {
			SyncHttp http = new SyncHttp();
			// Overwrites the params field. The mode and context arguments are used here in place
			// of the fields of the same names.
			params = WogarOAuth.getNetNumberParams(clt, client_id, callback_url, mode);
			response=http.httpGet(url, params, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	public void startSSOLogin(){
		SharedPreferences share = context.getSharedPreferences("WagarPass", context.MODE_PRIVATE);
		String client_id = share.getString("client_id", "");
		String redirect_uri = share.getString("redirect_uri", "");
		// Reads the client_id and redirect_uri saved by WogarOAuth. Empty strings are sent if they
		// were never saved.
		String SSOInfoParamsStr = WogarOAuth.getSSOInfoParams(client_id, redirect_uri);
		HttpAsyncClient.getInstance().request(
				new HttpRequestParam(context,
						Method.GET_SSO_INFO, new JSONObject(),
						SSOInfoParamsStr, false, this));
		
	}

	public void startSSOLoginGetToken(String userId){
		SharedPreferences share = context.getSharedPreferences("WagarPass",context.MODE_PRIVATE);
		String client_id=share.getString("client_id", "");
		String redirect_uri=share.getString("redirect_uri", "");
		// Kept in the field because onSuccess reads mode when the response arrives, to choose
		// between the code and token branches.
		mode = share.getString("mode", "");
		String SSOTokenInfoParams = null;
		try {
			SSOTokenInfoParams = WogarOAuth.getSSOTokenInfoParams(client_id,userId,redirect_uri,mode);
			HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.GET_SSO_TOKEN_INFO, new JSONObject(), SSOTokenInfoParams, false,this));
		} catch (Exception e) { 
			e.printStackTrace();
		}    
		
	}
	private void getOpenId(String access_token) {
		String openIdparams = WogarOAuth.getOpenIdParams(access_token);
		HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.GET_OPEN_ID, new JSONObject(), openIdparams, false,this));
	}
	protected void getAccessToken(String code) {
		// client_secret is saved only by the code-mode constructor of WogarOAuth, so it is the
		// empty string otherwise.
		share= context.getSharedPreferences("WagarPass",context.MODE_PRIVATE);
		String client_id=share.getString("client_id", "");
		String client_secret=share.getString("client_secret", "");
		String redirect_uri=share.getString("redirect_uri", "");
		String paramsStr = WogarOAuth.getParams(client_id, client_secret, code, redirect_uri);
		HttpAsyncClient.getInstance().request(
				new HttpRequestParam(context,
						Method.GET_REQUEST_TOKEN, new JSONObject(),
						paramsStr, false, this));
	}
	@Override
	public void onSuccess(HttpResponseData responseData) {
		// Responses that are null, or whose data is null, produce no callback at all.
		if (responseData != null) {
			if (responseData.getData() != null) {
				if (Method.NET_GET_USER_INFO_URL == responseData.getMethod()) {
					listener.onWoOauthSuccess(responseData.getData(), Method.NET_GET_USER_INFO_URL);
				} else if (Method.GET_SSO_INFO == responseData.getMethod()) {// 此处获取SSO数据包
					listener.onWoOauthSuccess(responseData.getData(), Method.GET_SSO_INFO);
				} else if (Method.GET_SSO_TOKEN_INFO == responseData.getMethod()) {
					if("code".equals(mode)){
						try {
							JSONObject dataObject = responseData.getData();
							String location = dataObject.getString("location");
							// The code is the text after the first '=': a location of cb?code=abc
							// yields abc.
							String code = location.split("=")[1];
							getAccessToken(code);
						} catch (JSONException e) {
							e.printStackTrace();
							listener.onWoOauthFail(e.getMessage(), Method.GET_SSO_TOKEN_INFO);
							listener.onWoOauthMongoliaLayerFinish();
						}
					}else if("token".equals(mode)){
						try {
							JSONObject dataObject = responseData.getData();
							String location = dataObject.getString("location");
							HashMap<String, String> map =new HashMap<String, String>();
							// Pairs come from the part after '#', e.g.
							// cb#access_token=T&expires_in=60 gives access_token T and expires_in
							// 60. Without '#', indexOf returns -1 and the whole location is
							// parsed. Splitting with limit 2 keeps any '=' inside a value.
							String tokens = location.substring(location.indexOf("#") + 1);
							for (String token : tokens.split("&")) {
								String[] t = token.split("=", 2);
								map.put(t[0], t.length > 1 ? t[1] : "");
							}
							access_token = map.get("access_token");
							expires_in = map.get("expires_in");
							
							// The token values wait in fields until this request's response
							// reaches the GET_OPEN_ID branch.
							getOpenId(access_token);
						} catch (JSONException e) {
							e.printStackTrace();
							listener.onWoOauthFail(e.getMessage(), Method.GET_SSO_TOKEN_INFO);
							listener.onWoOauthMongoliaLayerFinish();
						}
					}
				}else if (Method.GET_OPEN_ID == responseData.getMethod()) {
					JSONObject datasObject = responseData.getData();
					String msg =null;
					try {
						msg = datasObject.getString("msg");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					JSONObject json= null;
					// Any msg other than the success text, including a missing msg key that leaves
					// msg null, skips building the result.
					if ("成功".equals(msg)) {
	 						JSONObject dataObject;
							try {
								dataObject = datasObject.getJSONObject("data");
								String openid = dataObject.getString("openid");
								String client_id =dataObject.getString("client_id");
								
								 // Combines openid from this response with access_token and
								 // expires_in saved from the earlier token response.
								 json =new JSONObject();
								 jsons =new JSONObject();   
								 json.put("openid", openid);
								 json.put("access_token", access_token);
			 					 json.put("expires_in", expires_in);
								 jsons.put("data", json);
								 jsons.put("code", "0");
								 jsons.put("msg", "成功");
							} catch (JSONException e) {
								e.printStackTrace();
								msg = e.getMessage();
							}
					}
					// json stays null when msg was not the success text or the data object could
					// not be read. The listener then gets the failure message and the layer-finish
					// callback.
					if (json == null) {
						listener.onWoOauthFail(msg, Method.GET_SSO_TOKEN_INFO);
						listener.onWoOauthMongoliaLayerFinish();
						return;
					}
					// Reported under GET_SSO_TOKEN_INFO, the same code the code-mode branch uses,
					// so callers see one code for both modes.
					listener.onWoOauthSuccess(jsons, Method.GET_SSO_TOKEN_INFO);
				}else if (Method.GET_REQUEST_TOKEN == responseData.getMethod())  {
					try {
						// Wraps the token endpoint's whole response under data, with code 0 and
						// the success message.
						jsons =new JSONObject();   
						jsons.put("data", responseData.getData());
						jsons.put("code", "0");
						jsons.put("msg", "成功");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					listener.onWoOauthSuccess(jsons, Method.GET_SSO_TOKEN_INFO);
				}
			}
		}
	}

	@Override
	public void onFail(HttpResponseData responseData) {
		if (responseData != null) {
			// Failures are reported only when the response data is non-null. Every token-chain
			// step is reported as GET_SSO_TOKEN_INFO, followed by onWoOauthMongoliaLayerFinish.
			if (responseData.getData() != null) {
				if (Method.NET_GET_USER_INFO_URL == responseData.getMethod()) {
					listener.onWoOauthFail(responseData.getErrorMsg(), Method.NET_GET_USER_INFO_URL);
					listener.onWoOauthMongoliaLayerFinish();
				} else if (Method.GET_SSO_INFO == responseData.getMethod()) {
					listener.onWoOauthFail(responseData.getErrorMsg(), Method.GET_SSO_INFO);
					listener.onWoOauthMongoliaLayerFinish();
				} else if (Method.GET_SSO_TOKEN_INFO == responseData.getMethod() || Method.GET_OPEN_ID == responseData.getMethod()
						|| Method.GET_REQUEST_TOKEN == responseData.getMethod()) {
					listener.onWoOauthFail(responseData.getErrorMsg(), Method.GET_SSO_TOKEN_INFO);
					listener.onWoOauthMongoliaLayerFinish();
				} 
			}
		}
	}

	@Override
	public void onTimeOut(HttpResponseData responseData) {
		// Only user-info and SSO-info timeouts produce a callback, with the message onTimeOut and
		// no layer-finish call.
		if (responseData != null) {
			if (responseData.getData() != null) {
				if (Method.NET_GET_USER_INFO_URL == responseData.getMethod()) {
					listener.onWoOauthFail("onTimeOut", Method.NET_GET_USER_INFO_URL);
				} else if (Method.GET_SSO_INFO == responseData.getMethod()) {
					listener.onWoOauthFail("onTimeOut", Method.GET_SSO_INFO);
				}
			}
		}
	}

	@Override
	public void onProgress(HttpResponseData responseData, int progress) {
		
	}

	
}
