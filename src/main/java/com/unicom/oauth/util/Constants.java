/*
 * Compile-time settings for the OAuth flow: endpoint URLs, fixed request parameter values, the
 * prebuilt authorize query, preference file name and callback keys. Every endpoint, including
 * AUTHORIZE_URL_HOST, is built from TEST_URL. Because these are constant expressions, the compiler
 * inlines them into callers, so changing one requires recompiling every user. UA is the only
 * mutable field. It stays empty until Auto_Dialog stores the WebView's default UA, and AddUA then
 * prepends it.
 */
package com.unicom.oauth.util;

public class Constants {

	/** 是否使用HTTPS(SSL)模式 **/
	public static final boolean USE_HTTPS_SSL = false;
    
	/** Preferences文件名 **/
	public static final String APP_SHARE_NAME = "WagarPass";
	
	/** 单点登录测试环境Server 地址（开发）**/
    public static final String TEST_URL = "https://api.oauth-test.example";
    
	/**
	 * None of the endpoint constants below is built from this host pair.
	 */
	public static final String FORMAL_URL = "http://api.oauth.example";
	public static final String FORMAL_URL_HTTPS = "https://api.oauth.example";
		
	/** 向服务器请求授权路径 **/
	public static final String AUTHORIZE_URL_HOST = USE_HTTPS_SSL ? TEST_URL +"/oauth2/authorize" : TEST_URL +"/oauth2/authorize";

	/** 用code换取access_token的路径 **/
	public static final String ACCESS_TOKEN_URL = TEST_URL + "/oauth2/access_token";

	/** 获取openid的路径 **/
	public static final String OPEN_ID_URL = TEST_URL + "/oauth2/openid";

	/** 获取用户信息的路径 **/
	public static final String USER_INFO_URL = TEST_URL + "/oauth2/user_info";

	/** 单点登录数据包的路径 **/
	public static final String SSO_INFO_URL = TEST_URL + "/oauth2/sso_info";

	/** 单点登录换取token的路径 **/
	public static final String SSO_TOKEN_URL = TEST_URL + "/oauth2/sso_token";
	
	/** WebView原有的UA **/
	public static String UA = "";
	
	/** 请求时间超时提示 **/
	public static final String TIME_OUT = "time out";

	/** 连接与读取的超时（毫秒） **/
	public static final int HTTP_TIME_OUT = 15000;
	
	/**
	 * Both branches of the conditional give the same TEST_URL path, so USE_HTTPS_SSL does not
	 * change this value.
	 */
	public static final String POST_IMSI_URL = USE_HTTPS_SSL ? (TEST_URL +"/oauth2/acquireMobile"):(TEST_URL +"/oauth2/acquireMobile");
	/** 为了得到code所需要的scope字段值 ***/
	public final static String SCOPE = "read";
	
	/** 为了得到code所需要的STATE字段值 **/
	public final static String STATE = "test";
	
	/** 为了得到access_token时所需要的grant_type字段值 **/
	public final static String GRANT_TYPE = "authorization_code";
	
	// 联通流量登录特需参数
	/**显示层级显示方式*/
	public final static String DISPLAY = "mobile";
	/** 授权型态一分为 token与 code。响应类型为token就是获取短暂token，它所走的是轻量级模式。当响应类型为code时，它走的是普通模式 */
	public final static String RESPONSE_TYPE_TOKEN = "token";
	/**
	 * COMMON_MODEL aliases this value. Auto_Dialog compares its mode with COMMON_MODEL to decide
	 * whether a redirect carries a code that must be exchanged for a token.
	 */
	public final static String RESPONSE_TYPE_CODE = "code";
	
	//用於向h5回調的參數設定
	public static final String TOKEN_KEY = "token";
	public static final String INFO_KEY = "info";

	/**
	 * SYMBOL joins the query pairs in AUTHORIZE_URL, which therefore reads
	 * "<host>/oauth2/authorize?scope=read&state=test&display=mobile&". The trailing "&" lets
	 * further parameters be appended directly.
	 */
	private final static String SYMBOL = "&";

	/** 未授权时所用于打开授权的url的编码方式 **/
	public static final String ENCODE_HTTP = "UTF-8";

	/** url编码时的相关参数 **/
	public static final String HTTP_METHOD = "GET";

	/** 授权所用URl **/
	public final static String AUTHORIZE_URL = AUTHORIZE_URL_HOST + "?scope="
			+ SCOPE + SYMBOL + "state=" + STATE + SYMBOL + "display="+DISPLAY+SYMBOL;
	
	/**  打开授权页面的请求Code **/
	public final static int REQUEST_CODE = 1;
	
	/** 支持的API **/
	public static final String GET_CODE = "get_code";
	public final static String GET_TOKEN = "get_token";
	public final static String GET_USER_INFO = "get_user_info";

	/** 联通条码登录参数	**/
	public static final String LIGHT_MODEL = TOKEN_KEY;
	/**
	 * LIGHT_MODEL is TOKEN_KEY, and both equal RESPONSE_TYPE_TOKEN by value ("token"). Auto_Dialog
	 * uses these two models to choose between exchanging a code and reading a token from the
	 * redirect.
	 */
	public static final String COMMON_MODEL = RESPONSE_TYPE_CODE;
	
	//wagarpass包名
	public static final String PAK_NAME = "com.unicom.wagarpass";
	
}
