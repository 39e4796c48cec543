/*
 * Runs the manual OAuth login inside this dialog. The constructor inflates a layout holding a
 * WebView and loads a login URL built from stored preferences, with a unikey that is either a
 * fresh hex UUID or empty. The dialog appears only when a page finishes loading. When the WebView
 * is sent to the stored redirect address, the code or token is taken from that URL and sent to the
 * server through HttpAsyncClient, with this object as listener. The HttpListener callbacks then
 * report to the WoOauthCallbackListener and dismiss the dialog.
 */
package com.unicom.oauth.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

public class Manual_Dialog extends Dialog implements HttpListener {
	private Context context;
	private WebView webview;
	private int themeResId;
	private WoOauthCallbackListener listener;
	private String simType;
	private String type;
	private boolean isNetGetNumber;
	private String uuid;
	private SharedPreferences share;
	/**
	 * expires_in and access_token are filled only in token mode, from the redirect URL, and are
	 * read back when the openid reply arrives.
	 */
	private String expires_in;
	private String access_token;
	/**
	 * Either code or token: it is sent as response_type and decides how the redirect URL is
	 * parsed.
	 */
	private String mode;

	public Manual_Dialog(Context context, WoOauthCallbackListener listener, String type, boolean isNetGetNumber, int themeResId, String mode) {
		super(context, themeResId);
		this.context = context;
		this.isNetGetNumber = isNetGetNumber;
		this.listener = listener;
		this.simType = type;
		this.mode = mode;
		// Holds url, redirect_uri, client_id and client_secret; this class only reads them and
		// never writes them.
		share = context.getSharedPreferences("WagarPass", Context.MODE_PRIVATE);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View _dialogView = inflater.inflate(ResourceUtil.getLayoutId(context, "oauth_manual_dialog"), null);
		webview = _dialogView.findViewById(MResource.getIdByName(context, "id", "wv_manual"));
		// The WebView's default user agent is kept in Constants.UA before AddUA's value replaces
		// it.
		Constants.UA = webview.getSettings().getUserAgentString();
		webview.getSettings().setUserAgentString(AddUA.addUA(context));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(_dialogView);
		// Must run after setContentView so the WebView exists; loading starts now, but show()
		// waits for a finished page.
		netGetNumber();
	}

	/**
	 * 判断请求的是uuid还是空字符串
	 */
	private void netGetNumber() {
		uuid = getUUID();
		// The UUID is sent only when isSendUUID holds and the caller set isNetGetNumber; every
		// other path passes an empty unikey.
		if (isSendUUID()) {
			if (isNetGetNumber) {
				init(uuid);
			} else {
				init("");
			}
		} else {
			init("");
		}
	}

	/**
	 * 初始化webview，拼接uuid
	 * 
	 * @param uuid
	 */
	private void init(String uuid) {
		String urlStrShare = share.getString("url","");
		// With no stored base URL nothing loads and no client is set, so the dialog is never
		// shown.
		if("".equals(urlStrShare)){
			return;
		}
		// clt is fixed at 1; an empty uuid still adds the parameter as unikey= with no value.
		String urlStr = urlStrShare + "&unikey=" + uuid + "&clt=" + "1"+ "&response_type=" + mode;
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webview.requestFocus();
		webview.loadUrl(urlStr);
		WebViewClient client = new WebViewClient() {
			// Runs after every finished page, not just the first, so show() and the listener call
			// can repeat.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				show();
				if (listener != null) {
					listener.onWoOauthMongoliaLayerFinish();
				}
			};

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			};

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String redirect_uri = share.getString("redirect_uri","");
				// Only the part before the first ampersand is checked against the redirect prefix;
				// pages on the passport H5 address load normally.
				String strUrl = url.split("&")[0];
				if (!"".equals(redirect_uri) && strUrl.startsWith(redirect_uri)) {
					if(url.contains("http://passport.wo.cn/h5")){
						return false;
					}
					if("code".equals(mode)){
						// Takes the text between the first and second equals sign, cut at the next
						// ampersand: redir?code=abc&state=x splits into redir?code, abc&state and
						// x, giving abc. Returning true stops the WebView from loading the
						// redirect.
						String[] codes_urls = url.split("=");
						String codes_url = codes_urls[1];
						String[] codes = codes_url.split("&");
						String code = codes[0];
						String client_id = share.getString("client_id", "");
						String client_secret = share.getString("client_secret", "");
						getAccessToken(client_id, client_secret, code, redirect_uri,listener);
						return true;
					}else{
						if("token".equals(mode)){
							// Relies on a fixed parameter order:
							// redir#access_token=T&token_type=b&state=s&expires_in=3600 splits on
							// = into five pieces, so index 1 gives T and index 4 gives 3600; too
							// few pieces yield empty strings.
							String[] values = url.split("=");
							access_token = values.length > 1 ? values[1].split("&")[0] : "";
							expires_in = values.length > 4 ? values[4].split("&")[0] : "";
							getOpenId(access_token);
							return true;
						}
					}
				}
				return false;
			}
		};
		webview.setWebViewClient(client);
	}

	/**
	 * 获取accessToken
	 * 
	 * @param client_id
	 * @param client_secret
	 * @param code
	 * @param redirect_uri
	 * @param listener
	 */
	protected void getAccessToken(String client_id, String client_secret, String code, String redirect_uri, WoOauthCallbackListener listener) {
		String paramsStr = WogarOAuth.getParams(client_id, client_secret, code, redirect_uri);
		HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.GET_REQUEST_TOKEN, new JSONObject(), paramsStr, false, this));
	}

	private void getOpenId(String access_token) {
		String openIdparams = WogarOAuth.getOpenIdParams(access_token);
		HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.GET_OPEN_ID, new JSONObject(), openIdparams, false, this));
	}

	public static String getUUID() { // UUID
		String s = UUID.randomUUID().toString();
		// Drops the hyphens at positions 8, 13, 18 and 23 of the 36-character UUID, leaving 32 hex
		// digits.
		return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
	}

	/**
	 * 判断是否需要联网请求uuid
	 * 
	 * @return
	 */
	private boolean isSendUUID() {
		// True only when a network is up, simType equals the carrier name tested here and Wi-Fi is
		// not active.
		if (NetWorkUtils.checkNetworkAvailable(context)) {
			if ("中国联通".equals(simType)) {
				if (NetWorkUtils.isWifiActive(context)) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void onSuccess(HttpResponseData responseData) {
		if (responseData.getData() == null || "".equals(responseData)) {
			return;
		}
		if (listener == null) {
			return;
		}
		// The token reply is passed on unchanged under data, with code 0 and the success text
		// added.
		if (responseData.getMethod() == Method.GET_REQUEST_TOKEN) {
			JSONObject jsons = null;
			try {
				jsons = new JSONObject();
				jsons.put("data", responseData.getData());
				jsons.put("code", "0");
				jsons.put("msg", "成功");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onWoOauthSuccess(jsons, Method.MANUAL_MODE_REQUEST);
			this.dismiss();
		}
		// Only a reply whose msg equals the success text is handled; any other msg leaves the
		// listener uncalled and the dialog open.
		if (responseData.getMethod() == Method.GET_OPEN_ID) {
			JSONObject datasObject = responseData.getData();
			String msg = null;
			try {
				msg = datasObject.getString("msg");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			JSONObject json = null;
			JSONObject jsons = null;
			String openid = "";
			if ("成功".equals(msg)) {
				try {
					JSONObject dataObject = datasObject.getJSONObject("data");
					openid = dataObject.getString("openid");
					// The value is unused, but getString throws when client_id is missing, which
					// sends the reply to the failure path.
					dataObject.getString("client_id");
					json = new JSONObject();
					jsons = new JSONObject();
					json.put("openid", openid);
					json.put("access_token", access_token);
					json.put("expires_in", expires_in);
					jsons.put("data", json);
					jsons.put("code", "0");
					jsons.put("msg", "成功");
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onWoOauthFail(e.getMessage(), Method.MANUAL_MODE_REQUEST);
					this.dismiss();
					return;
				}
				listener.onWoOauthSuccess(jsons, Method.MANUAL_MODE_REQUEST);
				this.dismiss();
			}
		}
	}

	@Override
	public void onFail(HttpResponseData responseData) {
		if (responseData.getData() == null || "".equals(responseData)) {
			return;
		}
		if (listener == null) {
			return;
		}
		// Failures and timeouts always close the dialog after telling the listener.
		listener.onWoOauthFail(responseData.getErrorMsg(), Method.MANUAL_MODE_REQUEST);
		this.dismiss();
	}

	@Override
	public void onProgress(HttpResponseData responseData, int progress) {

	}

	@Override
	public void onTimeOut(HttpResponseData responseData) {
		if (responseData.getData() == null || "".equals(responseData)) {
			return;
		}
		if (listener == null) {
			return;
		}
		listener.onWoOauthFail("onTimeOut", Method.MANUAL_MODE_REQUEST);
		this.dismiss();
	}

}
