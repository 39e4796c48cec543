/*
 * Saves the app's OAuth settings, starts the manual or the automatic authorization mode, and
 * builds the query strings that WagarPass sends. The two- and three-argument constructors write
 * client_id, redirect_uri, mode and, in code mode, client_secret into the WagarPass preferences
 * file, which WagarPass and NetGetNumber read later. Every constructor also replaces the static
 * uuid that getNetNumberParams sends as unikey. The manual mode takes the SSO route when a
 * particular package is installed and otherwise shows Manual_Dialog. The automatic mode starts
 * NetGetNumber and reports through the listener.
 */
package com.unicom.oauth.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.unicom.oauth.util.CryptLib;
import com.unicom.oauth.util.NetWorkUtils;
import com.unicom.oauth.util.Utils;
import com.unicom.oauth.util.WoOauthCallbackListener;
import com.unicom.oauth.view.Manual_Dialog;
import com.unicom.oauth.view.RefreshView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;

public class WogarOAuth {
	private static final String TAG = "MainActivity";
	public static final String ENCODING = "UTF-8";
	private Context context;
	private String client_id = "";
	/**
	 * Static, so the most recently constructed instance decides the unikey for all. Before any
	 * constructor runs it is null, and getNetNumberParams appends the text null.
	 */
	private static String uuid;
	private String client_secret;
	private String redirect_uri = "";
	/**
	 * Stays null with the one-argument constructor and is then passed as null to Manual_Dialog and
	 * NetGetNumber.
	 */
	private String mode;
	private SharedPreferences share;
	private String model;
	private RefreshView dialog;

	public WogarOAuth(Context context) {
		this.context = context;
		uuid = getUUID();
		
	}
	public WogarOAuth(Context context,String client_id,String redirect_uri){
		this.context = context;
		uuid = getUUID();
		this.client_id = client_id;
		this.redirect_uri = redirect_uri;
		this.mode = "token";
		share = context.getSharedPreferences("WagarPass",context.MODE_PRIVATE);
		// Stored in preferences so that code running later with only a Context can read these
		// settings.
		setTokenParams(client_id, redirect_uri,mode);
	}
	
	public WogarOAuth(Context context, String client_id, String client_secret, String redirect_uri) {
		this.context = context;
		uuid = getUUID();
		this.client_id = client_id;
		this.client_secret = client_secret;
		this.redirect_uri = redirect_uri;
		this.mode ="code";
		share = context.getSharedPreferences("WagarPass",context.MODE_PRIVATE);
		setCodeParams(client_id, client_secret, redirect_uri,mode);
	}

	public static String getUUID() {
		String s = UUID.randomUUID().toString();
		// Drops the four hyphens from the 36-character form, giving 32 hex digits. The slices 0-8,
		// 9-13, 14-18, 19-23 and 24-end skip positions 8, 13, 18 and 23.
		return 	s.substring(0,8)+s.substring(9,13)+s.substring(14,18)+s.substring(19,23)+s.substring(24);
	}

	public void setTokenParams(String client_id, String redirect_uri,String mode){
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("https://api.oauth-provider.example/oauth2/authorize?scope=read&state=test&display=mobile&");
		urlBuilder.append("client_id=");urlBuilder.append(client_id);urlBuilder.append("&");
		urlBuilder.append("redirect_uri=");urlBuilder.append(redirect_uri);
		// Opens the preferences itself, unlike setCodeParams, which relies on the share field.
		SharedPreferences share = context.getSharedPreferences("WagarPass",context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putString("url", urlBuilder.toString());
		edit.putString("client_id", client_id);
		edit.putString("redirect_uri", redirect_uri);
		edit.putString("mode", mode);
		// commit writes synchronously, so the values are stored before the constructor returns.
		edit.commit();
	}
	
	public void setCodeParams(String client_id,String client_secret, String redirect_uri,String mode){
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("https://api.oauth-provider.example/oauth2/authorize?scope=read&state=test&display=mobile&");
		urlBuilder.append("client_id=");urlBuilder.append(client_id);urlBuilder.append("&");
		urlBuilder.append("redirect_uri=");urlBuilder.append(redirect_uri);
		// Uses the share field, which only the two- and three-argument constructors set. On an
		// instance from the one-argument constructor it is null.
		SharedPreferences.Editor edit = share.edit();
		edit.putString("url", urlBuilder.toString());
		edit.putString("client_id", client_id);
		edit.putString("client_secret", client_secret);
		edit.putString("redirect_uri", redirect_uri);
		edit.putString("mode", mode);
		edit.commit();
	}
	
	
	/**
	 * Form for the authorization_code token request. Values are appended as given, without URL
	 * encoding.
	 */
	public static String getParams(String client_id,String client_secret,String code,String callback_url){
		StringBuilder urlBuilder = new StringBuilder();
		//拼client_id
		urlBuilder.append("client_id=");urlBuilder.append(client_id);urlBuilder.append("&");
		//拼client_secret
		urlBuilder.append("client_secret=");urlBuilder.append(client_secret);urlBuilder.append("&");
		//拼code
		urlBuilder.append("code=");urlBuilder.append(code);urlBuilder.append("&");
		//拼grant_type
		urlBuilder.append("grant_type=");urlBuilder.append("authorization_code");urlBuilder.append("&");
		//拼redirect_uri
		urlBuilder.append("redirect_uri=");urlBuilder.append(callback_url);
		return urlBuilder.toString();
	}
	/**
	 * 获取网关取号params
	 * @param clt
	 * @param client_id
	 * @param callback_url
	 * @param mode
	 * @return
	 * @throws Exception
	 */
	public static String getNetNumberParams(String clt,
	        String client_id, String callback_url, String mode) throws Exception {
		// The redirect URI is the only value percent-encoded here. clt is always sent as 0, and
		// unikey is the static uuid.
		StringBuilder urlBuilder = new StringBuilder();
		//拼client_id
		urlBuilder.append("client_id=");urlBuilder.append(client_id);urlBuilder.append("&");
		//拼scope
		urlBuilder.append("scope=");urlBuilder.append("read");urlBuilder.append("&");
		//拼response_type
		urlBuilder.append("response_type=");urlBuilder.append(mode);urlBuilder.append("&");
		//拼display
		urlBuilder.append("display=");urlBuilder.append("mobile");urlBuilder.append("&");
		//拼unikey
		urlBuilder.append("unikey=");urlBuilder.append(uuid);urlBuilder.append("&");
		//拼clt
		urlBuilder.append("clt=");urlBuilder.append("0");urlBuilder.append("&");
		//拼redirect_uri
		urlBuilder.append("redirect_uri=");urlBuilder.append(encode(callback_url));
		return urlBuilder.toString();
	}
	public static String getUserInfoParams( String client_id, String access_token,String openid) throws Exception {
		StringBuilder urlBuilder = new StringBuilder();
		// 拼client_id
		urlBuilder.append("client_id=");
		urlBuilder.append(client_id);
		urlBuilder.append("&");
		// 拼access_token
		urlBuilder.append("access_token=");
		urlBuilder.append(access_token);
		urlBuilder.append("&");
		urlBuilder.append("openid=");
		urlBuilder.append(openid);
		urlBuilder.append("&");
		// The result ends with a trailing &.
		return urlBuilder.toString();
	}	public static String getSSOInfoParams(String client_id,String callback_url){
		// Query for the SSO info request, with os fixed to android and values appended unencoded.
		StringBuilder urlBuilder = new StringBuilder();
		//拼client_id
		urlBuilder.append("client_id=");urlBuilder.append(client_id);urlBuilder.append("&");
		//拼OS
		urlBuilder.append("os=");urlBuilder.append("android");urlBuilder.append("&");
		//拼redirect_uri
		urlBuilder.append("redirect_uri=");urlBuilder.append(callback_url);
		return urlBuilder.toString();
	}

	public static String getOpenIdParams(String access_token) {
		StringBuilder urlBuilder = new StringBuilder();
		//拼access_token
		urlBuilder.append("access_token=");urlBuilder.append(access_token);
		return urlBuilder.toString();
	}
	public static String getSSOTokenInfoParams(String client_id,
	        String user_id, String callback_url, String mode) throws Exception {
		StringBuilder urlBuilder = new StringBuilder();
		//拼client_id
		urlBuilder.append("client_id=");urlBuilder.append(client_id);urlBuilder.append("&");
		//拼response_type
		urlBuilder.append("response_type=");urlBuilder.append(mode);urlBuilder.append("&");
		//拼scope
		urlBuilder.append("scopes=");urlBuilder.append("user_info,user_mobile");urlBuilder.append("&");
		//拼OS
		urlBuilder.append("os=");urlBuilder.append("android");urlBuilder.append("&");
		//拼redirect_uri
		urlBuilder.append("redirect_uri=");urlBuilder.append(callback_url);urlBuilder.append("&");
		//拼mark参数
		CryptLib _crypt = new CryptLib();
		//需要加密的玩意
		String cypherText = _crypt.defaultEncrypt(user_id);
		// Every '+' in the ciphertext becomes '#', so a value like ab+c= is sent as ab#c=.
		String replace = cypherText.replace("+", "#");
		urlBuilder.append("mark=");urlBuilder.append(replace);
		return urlBuilder.toString();
	}

	public void manualAuthorizationMode(WoOauthCallbackListener listener, boolean isNetGetNumber, int themeResId) {
		// The installed-package check picks the route: SSO through WagarPass when present,
		// otherwise a network check followed by Manual_Dialog with the SIM type.
		if (Utils.fetchOauth(context, "com.unicom.wagarpass")) {// 如果已经安装客户端，调取手机SSO接口，否则调取web解决策略
			getSSOInfo(listener);
		} else {
			if (!NetWorkUtils.checkNetworkAvailable(context) ){
				Toast.makeText(context, "网络不可用", Toast.LENGTH_LONG).show();
				return;
			} else {
				String simType = Utils.getSimType(context);
				new Manual_Dialog(context, listener, simType,isNetGetNumber,themeResId ,mode);
			}
		}
	}
	

	public void getSSOInfo(WoOauthCallbackListener listener) {
		// Each call builds a fresh WagarPass bound to the given listener, so its responses go to
		// that listener only.
		WagarPass wagarPass = new WagarPass(context, listener);
		wagarPass.startSSOLogin();
	}
	
	
	public void getSSOToken(WoOauthCallbackListener listener,String user_id) {
		WagarPass wagarPass = new WagarPass(context, listener);
		wagarPass.startSSOLoginGetToken(user_id);
	}
	
	
	public void getUserInfo(WoOauthCallbackListener listener,String access_token ,String openid,String client_id) {
		WagarPass wagarPass = new WagarPass(context, listener);
		wagarPass.getUserInfo( client_id, access_token,openid);
		
	}

	public String automaticAuthorizeMode(WoOauthCallbackListener listener, float w, float h, int delaytime, int theme) {
		//判断网络是否可用
				if (!NetWorkUtils.checkNetworkAvailable(context)) {
					Toast.makeText(context, "网络不可用", Toast.LENGTH_LONG).show();
					return "网络不可用";
				} else if (NetWorkUtils.isWifiActive(context)) {
					// WIFI上网
					return "wifi的情况下，不能启动自动模式";
				} else if (!"中国联通".equals(Utils.getSimType(context))) {
					return "非中国联通sim卡，不能启动自动模式";
				} else {
					try{
						// The returned text only says the lookup was scheduled. The result later
						// reaches the listener through NetGetNumber.
						NetGetNumber getNumber = new NetGetNumber(context, listener, w, h,  delaytime, theme,mode);
						//判断网络 是否使用wifi 
						getNumber.startNetGetNumber();
						return "等待响应...";
					}catch(Exception e){

						return e.toString();
					}

				}
	}

	
	public static String encode(String value) {  
		
	   	  // Null becomes the empty string rather than an exception.
	   	  if (value == null) {  
		   			return "";  
	 		  	}  
		  String encoded="";
		  
		  try {
		   // UTF-8 is always supported by the platform, so the wrapped exception does not occur in
		   // practice.
		   encoded = URLEncoder.encode(value, ENCODING);
		  } catch (UnsupportedEncodingException e) {
		   throw new RuntimeException(e.getMessage(), e);
		  }
		  StringBuilder sBuilder = new StringBuilder();
		  // Turns URLEncoder's form encoding into percent-encoding: a b*~ first encodes to a+b*%7E
		  // and leaves as a%20b%2A~.
		  for (int i = 0; i < encoded.length(); i++) {
		   char c = encoded.charAt(i);
		   if (c == '+') {
		    sBuilder.append("%20");
		   } else if (c == '*') {
		    sBuilder.append("%2A");
		   } else if (c == '%' && i + 1 < encoded.length() && i + 2 < encoded.length()
		     && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
		    sBuilder.append("~");
		    // Skips the 7E already folded into the ~.
		    i+=2;
		   } else {
		    sBuilder.append(c);
		   }
		  }
		  return sBuilder.toString();
		 }
	
	

	private static String generateTimeStamp() {
		// Seconds since the epoch, truncated.
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
	private static String generateNonce() {
		Random random = new Random();
		// nextInt(9876599) gives 0 to 9876598, so the number lies between 123400 and 9999998.
		String result = String.valueOf(random.nextInt(9876599) + 123400);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(result.getBytes());
			byte b[] = md.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Bytes are signed in Java, and adding 256 maps -1 to 255. Values under 16 get a
				// leading zero, so each byte becomes two hex digits and the result is 32
				// characters.
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			result = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the decimal number is returned unhashed.
			e.printStackTrace();
		}
		return result;
	}
	
}
