/*
 * Drives manual sign-in in code mode and token mode against the local OAuthServer. Each test opens
 * the WebView that manualAuthorizationMode loaded, finishes its page, hands the provider's
 * redirect to the client, and then checks the listener. The last test reuses one code to show that
 * the provider's refusal and a dead connection both reach onWoOauthFail.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.unicom.oauth.http.Method;
import com.unicom.oauth.service.WogarOAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ManualSignInTest extends ProviderTest {

	@Test
	public void codeModeTradesTheCodeForATokenAndCloses() throws Exception {
		new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI).manualAuthorizationMode(listener, false, android.R.style.Theme_Dialog);
		WebView webView = LastWebView.last;
		// In code mode the authorize URL ends with an empty unikey, clt=1 and response_type=code.
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&unikey=&clt=1&response_type=code"));
		String location = openPage(webView);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		follow(webView, location);
		awaitListener();

		assertEquals(Method.MANUAL_MODE_REQUEST, listener.method);
		assertEquals("0", listener.result.getString("code"));
		assertEquals("成功", listener.result.getString("msg"));
		JSONObject data = listener.result.getJSONObject("data");
		// A code-mode result must include all four token fields; the key is the assertion message,
		// so a failure names the missing field.
		for (String key : new String[] { "access_token", "refresh_token", "expires_in", "openid" }) {
			assertTrue(key, data.has(key));
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tokenModeFetchesTheOpenId() throws Exception {
		new WogarOAuth(context, CLIENT_ID, REDIRECT_URI).manualAuthorizationMode(listener, false, android.R.style.Theme_Dialog);
		WebView webView = LastWebView.last;
		String location = openPage(webView);
		follow(webView, location);
		awaitListener();

		assertEquals(Method.MANUAL_MODE_REQUEST, listener.method);
		assertEquals("成功", listener.result.getString("msg"));
		JSONObject data = listener.result.getJSONObject("data");
		// Splitting on "access_token=" and then on "&" extracts the token, for example
		// "x?access_token=t1&expires_in=7200" gives "t1"; the returned data must carry that same
		// token.
		assertEquals(location.split("access_token=")[1].split("&")[0], data.getString("access_token"));
		assertEquals("7200", data.getString("expires_in"));
		assertNotNull(data.getString("openid"));
	}

	@Test
	public void aTokenRedirectWithoutATokenFails() throws Exception {
		new WogarOAuth(context, CLIENT_ID, REDIRECT_URI).manualAuthorizationMode(listener, false, android.R.style.Theme_Dialog);
		WebView webView = LastWebView.last;
		openPage(webView);
		follow(webView, REDIRECT_URI + "?error=access_denied");
		awaitListener();

		assertEquals(Method.MANUAL_MODE_REQUEST, listener.method);
		assertEquals("invalid access_token", listener.error);
	}

	@Test
	public void aRefusedOrUnsentTokenTradeFails() throws Exception {
		new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI).manualAuthorizationMode(listener, false, android.R.style.Theme_Dialog);
		WebView webView = LastWebView.last;
		String location = openPage(webView);
		follow(webView, location);
		awaitListener();

		// a code is good once: the provider's message reaches the app
		listener.method = null;
		// The same location, and so the same code, is followed a second time.
		follow(webView, location);
		awaitListener();
		assertEquals(Method.MANUAL_MODE_REQUEST, listener.method);
		assertEquals("invalid code", listener.error);

		// no provider: the connection's error reaches the app
		listener.method = null;
		// error is cleared as well, so assertNotNull proves this third callback set it.
		listener.error = null;
		// Stopping the provider makes the code trade fail at the connection instead of at the
		// provider.
		provider.stop();
		follow(webView, location);
		awaitListener();
		assertEquals(Method.MANUAL_MODE_REQUEST, listener.method);
		assertNotNull(listener.error);
	}
}
