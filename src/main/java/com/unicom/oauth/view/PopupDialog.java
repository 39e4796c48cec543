/*
 * Drives the automatic OAuth login through a WebView inside a Dialog that this class owns rather
 * than extends. The constructor builds the layout and a close control, then loads the given URL;
 * what happens after each page finishes depends on secLv. When the WebView reaches the stored
 * redirect address, the code or token is taken from the URL and exchanged through HttpAsyncClient,
 * with this object as listener. onSuccess builds the result into the jsons field. With secLv 0 it
 * shows the shared RefreshView and hands jsons to the listener through mHandler three seconds
 * later; otherwise it reports at once and dismisses the dialog.
 */
package com.unicom.oauth.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unicom.oauth.http.HttpAsyncClient;
import com.unicom.oauth.http.HttpListener;
import com.unicom.oauth.http.HttpRequestParam;
import com.unicom.oauth.http.HttpResponseData;
import com.unicom.oauth.http.Method;
import com.unicom.oauth.service.WogarOAuth;
import com.unicom.oauth.util.AddUA;
import com.unicom.oauth.util.Constants;
import com.unicom.oauth.util.MResource;
import com.unicom.oauth.util.ResourceUtil;
import com.unicom.oauth.util.Utils;
import com.unicom.oauth.util.WoOauthCallbackListener;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupDialog implements HttpListener{
	private LayoutInflater	mInflater;
	private View view;
	private WebView webView;
	private LinearLayout ll;
	Button iv;
	private Dialog dialog;
	/**
	 * Shared between onSuccess and mHandler: it is rebuilt on each successful reply and read when
	 * the delayed message arrives.
	 */
	private JSONObject jsons=null;
	private Context context;
	RelativeLayout rl;
	/**
	 * 0 clicks the login button by script, 1 shows the dialog and 2 hands off to Auto_Dialog; the
	 * value also picks the delayed or the immediate success path.
	 */
	private int secLv;
	private int theme;
	private SharedPreferences share;
	private String mode = "";
	private String expires_in;
	WoOauthCallbackListener listener;
	RefreshView dialogRe;
	String openid;
	private String access_token;
	/**
	 * Ignores the message contents and always delivers the jsons field. It then closes the
	 * RefreshView and drops its shared instance, so the next getInstance builds a fresh one. The
	 * no-argument Handler binds to the constructing thread's Looper, so PopupDialog must be built
	 * on a thread that has one.
	 */
	private Handler mHandler= new Handler() {  
        public void handleMessage(Message msg) {   
        	listener.onWoOauthSuccess(jsons, Method.AUTO_MODE_REQUEST);
    		dialogRe.cancel();
          	dialogRe.clear();
        }  
	};  
	String token;
	String mobile;
	
	public PopupDialog(Context context,WoOauthCallbackListener listener,float screenWidth ,float screenHeight, String url,int secLv,int theme,String mobile,String mode) {
		this.context=context;
		this.listener=listener;
		this.mobile=mobile;
		dialog = new Dialog(context, MResource.getIdByName(context, "style", "oauth_dialog"));
		dialog.setCanceledOnTouchOutside(false);
		this.secLv=secLv;
		this.theme=theme;
		this.mode = mode;
		share = context.getSharedPreferences("WagarPass", Context.MODE_PRIVATE);
		// RefreshView is shared per Context; the theme matters only when a new instance is built.
		dialogRe = RefreshView.getInstance(context, theme);
		dialogRe.setCanceledOnTouchOutside(false);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View _dialogView = inflater.inflate(ResourceUtil.getLayoutId(context, "automatic_pop"), null);
		webView = _dialogView.findViewById(MResource.getIdByName(context, "id", "wv"));
		rl = _dialogView.findViewById(MResource.getIdByName(context, "id", "rl"));
		// The WebView's default user agent is saved in Constants.UA before AddUA's value replaces
		// it.
		Constants.UA = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(AddUA.addUA(context));
		// A 100 by 20 pixel image view pinned to the top right of rl acts as the close control;
		// its click only cancels the dialog.
		ImageView btn_cancel = new ImageView(context);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(100, 20);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, btn_cancel.getId());
		rl.addView(btn_cancel, lp1);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		dialog.setContentView(_dialogView);
		init(url);
	}
	
	public String bitmaptoString(Bitmap bitmap){  
	        //将Bitmap转换成字符串  
	        ByteArrayOutputStream bStream=new ByteArrayOutputStream();  
	        // PNG is lossless, so the quality of 100 has no effect; Base64.DEFAULT output contains
	        // line breaks.
	        bitmap.compress(Bitmap.CompressFormat.PNG,100,bStream);  
	        byte[]bytes=bStream.toByteArray();  
	        return Base64.encodeToString(bytes,Base64.DEFAULT);  
	    }  
	      
	
	/**
	 * Returns null when the text is not valid Base64, since the exception is caught, or when the
	 * bytes do not decode to an image.
	 */
	public Bitmap stringtoBitmap(String string){  
	        //将字符串转换成Bitmap类型  
	        Bitmap bitmap=null;  
	        try  
	        {  
	             byte[]bitmapArray;  
	             bitmapArray=Base64.decode(string, Base64.DEFAULT);  
	            bitmap=BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);  
	        }  
	        catch (Exception e)  
	        {  
	            e.printStackTrace();  
	        }  
	        return bitmap;  
	    } 
	
	private void init(String url) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webView.requestFocus();
		// An empty URL loads a fixed local address instead of nothing.
		if("".equals(url)){
			webView.loadUrl("http://localhost");
		}else{
			webView.loadUrl(url);
		}
		WebViewClient client = new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Fires after every finished page, so with secLv 0 the jQuery click script is
				// injected again on each page.
				if(secLv == 0){
					view.loadUrl("javascript:$(\".login .btn-login\").trigger(\"click\") ");
				}else if(secLv == 1)
					dialog.show();
				else if(secLv == 2){
					String type = Utils.getSimType(context);
			        // Passes the SIM type read now, plus the mobile, theme and mode given to the
			        // constructor.
			        Auto_Dialog.getInstance(context, listener, type, true, 2, mobile, MResource.getIdByName(context, "style", "oauth_auto_dialog"), theme,mode);
				}
				if(listener!=null){
					listener.onWoOauthMongoliaLayerFinish();
				}
			};
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			public boolean shouldOverrideUrlLoading(WebView view,String url) {  // code，redirectUrl已知
				String redirect_uri = share.getString("redirect_uri","");
				// Only the part before the first ampersand is compared with the stored redirect
				// prefix; a page on the passport H5 address always loads normally.
				String strUrl = url.split("&")[0];
				if (!"".equals(redirect_uri) && strUrl.startsWith(redirect_uri)) {
					if(url.contains("http://passport.wo.cn/h5")){
						return false;
					}
					if("code".equals(mode)){ 
						// The code is everything between the first and second equals sign:
						// redir?code=abc gives abc.
						String[] codes_urls = url.split("=");
						String code = codes_urls[1];
						String client_id = share.getString("client_id","");
						String client_secret = share.getString("client_secret","");
						getAccessToken(client_id, client_secret, code, redirect_uri,listener);
						return true;
					}else{
						if("token".equals(mode)){
							HashMap<String,String> map = new HashMap<String,String>();
							// Parses the text after # into a map; with no #, indexOf gives -1, so
							// the whole URL is parsed. For redir#access_token=T&expires_in=3600
							// the map holds access_token=T and expires_in=3600. Split with limit 2
							// keeps any further = in the value, and a key without = maps to an
							// empty string.
							String tokens = url.substring(url.indexOf("#") + 1);
							for (String token : tokens.split("&")) {
								String[] t = token.split("=", 2);
								map.put(t[0], t.length > 1 ? t[1] : "");
							}
							// Missing keys leave these fields null, and getOpenId builds its
							// request from that value.
							access_token = map.get("access_token");
							expires_in = map.get("expires_in");
							getOpenId();
							return true;
						}
					}
				}
				return false;
			};
		};
		webView.setWebViewClient(client);
	}

	private void getOpenId() {
		String openIdparams = WogarOAuth.getOpenIdParams(access_token);
		HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.GET_OPEN_ID, new JSONObject(), openIdparams, false, this));

	}

	
	
	protected void getAccessToken(String client_id, String client_secret,
			String code, String redirect_uri,WoOauthCallbackListener listener){
		String paramsStr = WogarOAuth.getParams(client_id, client_secret, code, redirect_uri);
		HttpAsyncClient.getInstance().request(new HttpRequestParam(context, Method.GET_REQUEST_TOKEN, new JSONObject(),paramsStr, false, this));
	}
	@Override
	public void onSuccess(HttpResponseData responseData) {
		if(responseData.getData() == null || "".equals(responseData.getData())){
			return;
		}
		// A token reply must carry openid, expires_in, refresh_token and access_token at the top
		// level; any missing key goes to onWoOauthFail. The locals shadow the fields, which stay
		// unchanged.
		if(responseData.getMethod() == Method.GET_REQUEST_TOKEN){
			if(secLv==0){
				dialogRe.show();
				try {
					
					JSONObject datasObject = responseData.getData();
					String openid = datasObject.getString("openid");
					String expires_in = datasObject.getString("expires_in");
					String refresh_token = datasObject.getString("refresh_token");
					String access_token = datasObject.getString("access_token");
					
					
					JSONObject json = new JSONObject();
					jsons = new JSONObject();
					json.put("openid", openid);
					json.put("access_token", access_token);
					json.put("expires_in", expires_in);
					json.put("refresh_token", refresh_token);
					jsons.put("data", json);
					jsons.put("code", "0");
					jsons.put("msg", "成功");
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onWoOauthFail(e.getMessage(), Method.AUTO_MODE_REQUEST);
					dialogRe.cancel();
					dialogRe.clear();
					return;
				}
				// The RefreshView stays up for 3000 ms before the message reaches mHandler, which
				// then reports jsons and closes the RefreshView.
				mHandler.postDelayed(new Runnable(){  
	
		            @Override  
		            public void run() {  
		                Message msg = mHandler.obtainMessage();  
		                msg.what = 1;  
		                msg.obj = jsons;  
		                mHandler.sendMessage(msg);  
		            }  
		              
		        }, 3000); 
			}else{
				try {
					JSONObject datasObject = responseData.getData();
					String openid = datasObject.getString("openid");
					String expires_in = datasObject.getString("expires_in");
					String refresh_token = datasObject.getString("refresh_token");
					String access_token = datasObject.getString("access_token");
					
					
					JSONObject json = new JSONObject();
					jsons = new JSONObject();
					json.put("openid", openid);
					json.put("access_token", access_token);
					json.put("expires_in", expires_in);
					json.put("refresh_token", refresh_token);
					jsons.put("data", json);
					jsons.put("code", "0");
					jsons.put("msg", "成功");
					// With secLv other than 0 the result goes out at once and the dialog closes; a
					// parse failure is reported, but the dialog stays open.
					listener.onWoOauthSuccess(jsons, Method.AUTO_MODE_REQUEST);
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onWoOauthFail(e.getMessage(), Method.AUTO_MODE_REQUEST);
				}
			}
		}
		// Relies on access_token and expires_in set by the token branch of
		// shouldOverrideUrlLoading.
		if(responseData.getMethod() == Method.GET_OPEN_ID){
			
			JSONObject datasObject = responseData.getData();
			String msg = null;
			try {
				msg = datasObject.getString("msg");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			JSONObject json = null;
			if("成功".equals(msg)){
				try {
					JSONObject dataObject = datasObject.getJSONObject("data");
					String openid = dataObject.getString("openid");
					// The value is unused, but getString throws when client_id is absent, which
					// routes the reply to the failure path.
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
					msg = e.getMessage();
				}
			}
			// json stays null when msg is not the success text or parsing failed; msg itself is
			// null if the reply had no msg.
			if(json == null){
				listener.onWoOauthFail(msg, Method.AUTO_MODE_REQUEST);
				return;
			}
			if(secLv==0){
				dialogRe.show();
				mHandler.postDelayed(new Runnable(){  
		  
				@Override  
				public void run() {  
				   Message msg = mHandler.obtainMessage();  
				   msg.what = 1;  
				   msg.obj = jsons;  
				   mHandler.sendMessage(msg);  
				}  
		              
		        }, 3000);
			}else{
				// Re-parses the same data to build the result again, then reports at once and
				// closes the dialog.
				try {
					JSONObject dataObject = datasObject.getJSONObject("data");
					String openid = dataObject.getString("openid");
					dataObject.getString("client_id");
					json = new JSONObject();
					jsons = new JSONObject();
					json.put("openid", openid);
					json.put("access_token", access_token);
					json.put("expires_in", expires_in);
					jsons.put("data", json);
					jsons.put("code", "0");
					jsons.put("msg", "成功");
					listener.onWoOauthSuccess(jsons, Method.AUTO_MODE_REQUEST);
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
		}	
	}

	@Override
	public void onFail(HttpResponseData responseData) {
		if(responseData.getData() == null || "".equals(responseData.getData())){
			return;
		}
		// Reports the error but, unlike the success paths, does not dismiss the dialog.
		listener.onWoOauthFail(responseData.getErrorMsg(), Method.AUTO_MODE_REQUEST);
	}

	@Override
	public void onProgress(HttpResponseData responseData, int progress) {

	}

	@Override
	public void onTimeOut(HttpResponseData responseData) {
		
	}
}
