/*
 * Covers single sign-on and user info. An installed package named Constants.PAK_NAME makes manual
 * mode skip the WebView. getSSOToken trades a user id for a token in code mode or token mode, and
 * getUserInfo reads the user back. The one-argument WogarOAuth runs on settings saved by an
 * earlier constructor. Failures are shown to reach the listener when the provider disappears
 * mid-flow or refuses a token.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unicom.oauth.http.Method;
import com.unicom.oauth.service.WogarOAuth;
import com.unicom.oauth.util.Constants;

import org.json.JSONObject;
import org.junit.Test;

public class SingleSignOnTest extends ProviderTest {

	@Test
	public void manualModeWithTheAppInstalledGetsTheSSOPacket() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = Constants.PAK_NAME;
		shadowOf(context.getPackageManager()).installPackage(app);
		new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI).manualAuthorizationMode(listener, false, android.R.style.Theme_Dialog);
		awaitListener();

		// No WebView was loaded, so the SSO result came without any page.
		assertNull(LastWebView.last);
		assertEquals(Method.GET_SSO_INFO, listener.method);
		JSONObject data = listener.result.getJSONObject("data");
		assertEquals(CLIENT_ID, data.getString("client_id"));
		assertEquals(REDIRECT_URI, data.getString("redirect_uri"));
	}

	@Test
	public void ssoTokenInCodeModeSignsInTheMarkedUserWhoseInfoComesBack() throws Exception {
		// Constructed only to save code-mode settings for the one-argument instances below.
		new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
		new WogarOAuth(context).getSSOToken(listener, "user-42");
		awaitListener();
		assertEquals(Method.GET_SSO_TOKEN_INFO, listener.method);
		JSONObject token = listener.result.getJSONObject("data");

		// A separate listener keeps the token result above intact while the user-info call
		// reports.
		Listener info = new Listener();
		new WogarOAuth(context).getUserInfo(info, token.getString("access_token"), token.getString("openid"), CLIENT_ID);
		await(() -> info.method != null);
		assertEquals(Method.NET_GET_USER_INFO_URL, info.method);
		// The user id given to getSSOToken comes back in the user info.
		assertEquals("user-42", info.result.getJSONObject("data").getString("user_id"));
	}

	@Test
	public void ssoTokenInTokenModeFetchesTheOpenId() throws Exception {
		new WogarOAuth(context, CLIENT_ID, REDIRECT_URI);
		new WogarOAuth(context).getSSOToken(listener, "user-42");
		awaitListener();

		assertEquals(Method.GET_SSO_TOKEN_INFO, listener.method);
		assertEquals("成功", listener.result.getString("msg"));
		JSONObject data = listener.result.getJSONObject("data");
		assertEquals("7200", data.getString("expires_in"));
		assertEquals(32, data.getString("openid").length());
		assertEquals(32, data.getString("access_token").length());
	}

	@Test
	public void aTradeThatFailsAfterTheSSOAnswerIsReported() throws Exception {
		new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
		assertTheTradeAfterTheSSOAnswerFails();
		new WogarOAuth(context, CLIENT_ID, REDIRECT_URI);
		assertTheTradeAfterTheSSOAnswerFails();
	}

	/** The provider goes away once its sign-on answer waits on the main thread: the code or open id request that follows fails. */
	private void assertTheTradeAfterTheSSOAnswerFails() throws Exception {
		startProvider("1");
		listener.method = null;
		// Runs any tasks left on the main looper, so the wait below sees only the SSO answer.
		shadowOf(Looper.getMainLooper()).idle();
		new WogarOAuth(context).getSSOToken(listener, "user-42");
		// Spins, for at most 500 × 10 ms, until the SSO answer has been posted to the main looper
		// and is waiting there.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// Stopping the provider before the looper runs makes the request sent while that answer is
		// handled fail.
		provider.stop();
		awaitListener();

		assertEquals(Method.GET_SSO_TOKEN_INFO, listener.method);
		assertNotNull(listener.error);
	}

	@Test
	public void userInfoWithARefusedTokenFails() {
		new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI).getUserInfo(listener, "no-such-token", "no-openid", CLIENT_ID);
		awaitListener();

		assertEquals(Method.NET_GET_USER_INFO_URL, listener.method);
		assertEquals("invalid access_token", listener.error);
	}
}
