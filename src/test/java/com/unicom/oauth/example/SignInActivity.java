package com.unicom.oauth.example;

import android.app.Activity;
import android.os.Bundle;

import com.unicom.oauth.http.Method;
import com.unicom.oauth.service.WogarOAuth;
import com.unicom.oauth.util.Utils;
import com.unicom.oauth.util.WoOauthCallbackListener;
import com.unicom.oauth.view.ShowInfoDialog;

import org.json.JSONObject;

/**
 * Example host app: sets the library up in code mode, starts manual sign-in, and shows the result,
 * or the error, in ShowInfoDialog.
 */
public class SignInActivity extends Activity implements WoOauthCallbackListener {
	public static final String CLIENT_ID = "app-1";
	public static final String CLIENT_SECRET = "secret-1";
	public static final String REDIRECT_URI = "http://app.example/cb";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WogarOAuth oauth = new WogarOAuth(this, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
		oauth.manualAuthorizationMode(this, false, android.R.style.Theme_Dialog);
	}

	@Override
	public void onWoOauthSuccess(JSONObject resultJSON, Method method) {
		show(resultJSON.toString());
	}

	@Override
	public void onWoOauthFail(String errorMsg, Method method) {
		show(errorMsg);
	}

	@Override
	public void onWoOauthMongoliaLayerFinish() {
	}

	private void show(String text) {
		new ShowInfoDialog(this, text, Utils.getDivWidth(this), Utils.getDivHeight(this)).show();
	}
}
