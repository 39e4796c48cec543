/*
 * Loads the authorization page URL stored in preferences into a WebView dialog and watches for the
 * redirect back to the stored redirect_uri. In "code" mode it exchanges the code for a token; in
 * "token" mode it fetches the openid for the token found in the redirect. The constructor inflates
 * the layout, saves the WebView's default UA into Constants.UA, installs the custom UA and starts
 * loading at once. The dialog shows itself only when a page finishes loading. One live dialog is
 * kept in the static field instance. Every success or fail report to the listener, and the back
 * key, dismisses the dialog and nulls instance so getInstance builds a fresh one next time.
 * Reports are always tagged Method.AUTO_MODE_REQUEST.
 */
package com.unicom.oauth.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unicom.oauth.http.HttpAsyncClient;
import com.unicom.oauth.http.HttpListener;
import com.unicom.oauth.http.HttpRequestParam;
import com.unicom.oauth.http.HttpResponseData;
import com.unicom.oauth.http.Method;
import com.unicom.oauth.service.WogarOAuth;
import com.unicom.oauth.util.AddUA;
import com.unicom.oauth.util.Constants;
import com.unicom.oauth.util.MResource;
import com.unicom.oauth.util.NetWorkUtils;
import com.unicom.oauth.util.ResourceUtil;
import com.unicom.oauth.util.WoOauthCallbackListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Auto_Dialog extends Dialog implements HttpListener{

	private Context context;
	private SharedPreferences share;
	private WoOauthCallbackListener listener;
	private String mobile;
	private WebView webview;
	private String type;
	private boolean isNetGetNumber;
	private String access_token;
	private String expires_in;
	/** 防止多次调用  */
	public static Auto_Dialog instance = null; 
    /** 当前用户手机的联入运营商类型 **/
	private static String simType;
	private String uuid;
	private String mode;
	private int themeResId;
	RefreshView dialogRe;
	/**
	 * While instance is non-null, all arguments are ignored: a later call with another listener,
	 * mobile number or mode gets the first dialog unchanged.
	 */
	public static Auto_Dialog getInstance(Context context,WoOauthCallbackListener listener,String type,boolean isNetGetNumber,int typeCallBack,String mobile,int themeResId,int theme,String mode){
		if(instance==null){
			instance = new Auto_Dialog(context,listener,type,isNetGetNumber,typeCallBack,mobile,themeResId,theme,mode);
			return instance;
		}
		return instance;
	}

	private  Auto_Dialog(Context context,WoOauthCallbackListener listener,String type,boolean isNetGetNumber,int typeCallBack,String mobile,int themeResId,int theme,String mode) {
		super(context, themeResId);
		this.mobile=mobile;
		this.context=context;
		this.isNetGetNumber=isNetGetNumber;
		this.listener=listener;
		// simType is static, so isSendUUID reads the type passed to the most recently constructed
		// dialog.
		simType=type;
		this.mode=mode;
		dialogRe =RefreshView.getInstance(context, theme);
		// This file later reads "url", "redirect_uri", "client_id" and "client_secret" from these
		// preferences.
		share=context.getSharedPreferences(Constants.APP_SHARE_NAME, Context.MODE_PRIVATE);

		// init runs inside the constructor, so the page begins loading before anyone calls show.
		init();
	}

	private void init() {

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(
				ResourceUtil.getLayoutId(context, "oauth_manual_dialog"),
				null);
		webview = view.findViewById(MResource.getIdByName(context, "id", "wv_manual"));

		// This must run before AddUA.addUA, which prepends Constants.UA. Reversing the two lines
		// would build the new UA from the previous value.
		Constants.UA = webview.getSettings().getUserAgentString();
		webview.getSettings().setUserAgentString(AddUA.addUA(context));

		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(view);
		netGetNumber();
	}

	private void netGetNumber() {
		uuid = getUUID();
		// A UUID is passed on only when isSendUUID holds and isNetGetNumber is set; every other
		// case passes an empty string.
		if(isSendUUID()){
			if(isNetGetNumber){
				init(""+uuid);
			}else{
				init("");
			}
		}else{
			init("");
		}

	}

	private void init(String uuid) {
		String urlStrShare = share.getString("url","");
		// With no stored URL nothing loads, so onPageFinished never fires and the dialog is never
		// shown.
		if("".equals(urlStrShare)){
			return;
		}
		uuid="";
		// uuid was reset just above, so unikey is always empty here. For example, stored "U?a=1"
		// with mode "code" gives "U?a=1&unikey=&clt=1&change_account=1&response_type=code".
		String urlStr = urlStrShare+"&"+"unikey="+uuid+"&clt="+"1"+"&change_account=1"+"&response_type="+mode;
		WebSettings webSettings = webview.getSettings();
		// JavaScript must be enabled for the script injected in onPageFinished to run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webview.requestFocus();
		webview.loadUrl(urlStr);
		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The dialog is shown only now, after a page has finished loading, and this
				// callback runs after every finished page, not just the first.
				Auto_Dialog.this.show();
				// JSONObject.quote turns mobile into an escaped JavaScript string literal. The
				// script relies on the page defining $ to fill the ".phone" input and remove
				// "unclick" from ".getcode".
				webview.loadUrl("javascript:$(document).ready(function () {$(\".phone\").val("+JSONObject.quote(mobile)+");$(\".getcode\").removeClass(\"unclick\");});");
				dialogRe.cancel();
				dialogRe.clear();
				/**
				 * 当授权页面遮罩层加载完毕后，回调函数
				 */
				if(listener!=null){
					listener.onWoOauthMongoliaLayerFinish();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			// Only the part of the URL before the first "&" is tested against redirect_uri. An
			// empty stored redirect_uri never matches, so every URL then loads normally.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String redirect_uri = share.getString("redirect_uri","");
				String[] strUrl=url.split("&");
				if(!"".equals(redirect_uri) && strUrl[0].startsWith(redirect_uri)){
					// Redirect URLs that contain this passport address stay inside the WebView.
					if(url.contains("http://passport.oauth.example/h5")){
						return false;
					}else{
						if (Constants.COMMON_MODEL.equals(mode)) {
							// Example: "R?code=abc&state=test" splits on "=" into ["R?code",
							// "abc&state", "test"], and taking the part before "&" gives "abc".
							// The code must therefore be the first parameter.
							String[] codes_urls = url.split("=");
							String codes_url = codes_urls[1];
							String[] codes = codes_url.split("&");
							String code=codes[0];
							String client_id = share.getString("client_id","");
							String client_secret = share.getString("client_secret","");
							redirect_uri = share.getString("redirect_uri", "");
							getAccessToken(client_id,client_secret,code,redirect_uri);
							return true;
						}

						if(Constants.LIGHT_MODEL.equals(mode)){
							String[] access_tokens=url.split("=");
							// Example: "R#access_token=T&a=1&b=2&expires_in=3600" gives
							// access_token "T" and expires_in "3600". This works only when
							// expires_in is the fourth parameter; with fewer pieces both fall back
							// to "".
							access_token = access_tokens.length > 1 ? access_tokens[1].split("&")[0] : "";
							expires_in = access_tokens.length > 4 ? access_tokens[4].split("&")[0] : "";
							// access_token and expires_in are kept in fields because onSuccess
							// merges them with the openid reply.
							getOpenId(access_token);
							return true;
						}
					}

				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}
		};  
		webview.setWebViewClient(client);  
	}  

	/**
	 * 使用code来换取access_token
	 */
	protected void getAccessToken(String client_id,String client_secret,String code,String callback_url) {
		String params=WogarOAuth.getParams(client_id, client_secret, code, callback_url);
		// The reply comes back to this dialog's onSuccess, onFail or onTimeOut, tagged
		// AUTO_GET_REQUEST_TOKEN.
		HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.AUTO_GET_REQUEST_TOKEN, new JSONObject(), params, false, this));
	}

	private void getOpenId(String access_token){

		String openIdparams=WogarOAuth.getOpenIdParams(access_token);
		// The reply arrives tagged GET_OPEN_ID, and onSuccess combines it with the stored token
		// fields.
		HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.GET_OPEN_ID, new JSONObject(), openIdparams, false,this));
	}

	public static String getUUID() {
		String s = UUID.randomUUID().toString();
		// Characters 8, 13, 18 and 23 of the 36-character UUID are hyphens. Skipping them leaves
		// 32 hex characters.
		return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
	}

	/** 有网络、联通卡且未使用WiFi时才发送UUID */
	private boolean isSendUUID() {
		// The result is true only when a network is available, simType equals the carrier label
		// returned for 46001 or 46010, and Wi-Fi is not active.
		boolean isSend = false;
		if (NetWorkUtils.checkNetworkAvailable(context)) {
			if ("中国联通".equals(simType)) {
				if (NetWorkUtils.isWifiActive(context)) {
					isSend = false;
				} else {
					isSend = true;
				}
			} else {
				isSend = false;
			}
		} else {
			isSend = false;
		}
		return isSend;
	}

	@Override
	public void onSuccess(HttpResponseData responseData) {
		// A reply with null data causes no callback and leaves the dialog open.
		if(responseData.getData()==null||"".equals(responseData)) {
			return;
		}
		if(listener!=null){
			// Both method checks are independent, so a reply for any other Method produces no
			// callback.
			if(responseData.getMethod()==Method.AUTO_GET_REQUEST_TOKEN){
				JSONObject dataJson = new JSONObject();
				try {
					// The success envelope wraps the raw reply under "data" with code "0" and msg
					// "成功", the same shape built for the openid case.
					dataJson.put("data", responseData.getData());
					dataJson.put("code", "0");
					dataJson.put("msg", "成功");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onWoOauthSuccess(dataJson,Method.AUTO_MODE_REQUEST);
				dismiss();
				Auto_Dialog.instance=null;
			}
			if(responseData.getMethod()==Method.GET_OPEN_ID){
				JSONObject datasObject=responseData.getData();

				String msg = null;
				try {
					// If "msg" is missing or does not equal "成功", nothing is reported and the
					// dialog stays open.
					msg = datasObject.getString("msg");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				JSONObject json = null;
				JSONObject jsons = null;
				if ("成功".equals(msg)) {
					try {
						// A missing data, openid or client_id field throws and is reported through
						// onWoOauthFail with the exception message.
						JSONObject dataObject=datasObject.getJSONObject("data");
						String openid = dataObject.getString("openid");
						String client_id = dataObject.getString("client_id");
						json=new JSONObject();

						jsons=new JSONObject();
						json.put("openid", openid);
						json.put("access_token", access_token);
						json.put("expires_in", expires_in);
						jsons.put("data", json);
						jsons.put("code", "0");
						jsons.put("msg", "成功");
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onWoOauthFail(e.getMessage(),Method.AUTO_MODE_REQUEST);
						dismiss();
						Auto_Dialog.instance=null;
						return;
					}
					// This call sits outside the try, so an exception thrown by the listener is
					// not turned into a fail report.
					listener.onWoOauthSuccess(jsons,Method.AUTO_MODE_REQUEST);
					dismiss();
					Auto_Dialog.instance=null;
				}


			}
		}

	}

	@Override
	public void onFail(HttpResponseData responseData) {
		if(responseData.getData()==null||"".equals(responseData)) {
			return;
		}
		if(listener!=null){
			// The server's error message is passed through unchanged.
			listener.onWoOauthFail(responseData.getErrorMsg(),Method.AUTO_MODE_REQUEST);
			dismiss();
			Auto_Dialog.instance=null;
		}
	}

	@Override
	public void onProgress(HttpResponseData responseData, int progress) {

	}

	@Override
	public void onTimeOut(HttpResponseData responseData) {
		if(responseData.getData()==null||"".equals(responseData)) {
			return;
		}
		if(listener!=null){
			// A timeout reports the fixed text "time out", not a server message.
			listener.onWoOauthFail(Constants.TIME_OUT,Method.AUTO_MODE_REQUEST);
			dismiss();
			Auto_Dialog.instance=null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 acts on the first back press only. It closes the dialog without
		// calling the listener.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dismiss();
			Auto_Dialog.instance=null;
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	

}
