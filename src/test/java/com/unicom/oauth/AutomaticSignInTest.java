/*
 * Drives automatic sign-in against the local OAuthServer at each secureLv level and checks which
 * callback arrives, with what data, and whether the dialog closes. start launches
 * automaticAuthorizeMode and returns the WebView it opened. openPage and follow then play the
 * browser: the page finishes, and the provider's redirect is handed to the WebView client. The
 * last tests cover the rules checked before any request: network type, operator code, no network,
 * and a refused client id.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.unicom.oauth.http.Method;
import com.unicom.oauth.service.WogarOAuth;
import com.unicom.oauth.view.RefreshView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AutomaticSignInTest extends ProviderTest {

	/** Starts automatic sign-in in code mode and returns the WebView that opens the returned location. */
	private WebView start(String secureLv) throws Exception {
		return start(new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI), secureLv);
	}

	/**
	 * Restarts the provider at the given level before the library sends its first request.
	 */
	private WebView start(WogarOAuth oauth, String secureLv) throws Exception {
		startProvider(secureLv);
		// The arguments are width 720, height 1280, 0 and a dialog theme; the reply string shows
		// the library went ahead instead of refusing.
		String reply = oauth.automaticAuthorizeMode(listener, 720, 1280, 0, android.R.style.Theme_Dialog);
		assertEquals("等待响应...", reply);
		// The WebView is created after background work, so the test must run the looper until one
		// has loaded a URL.
		await(() -> LastWebView.last != null);
		assertTrue(shadowOf(LastWebView.last).getLastLoadedUrl().contains("clt=1&client_id=" + CLIENT_ID));
		return LastWebView.last;
	}

	@Test
	public void levelZeroSignsInSilentlyAndAnswersAfterThreeSeconds() throws Exception {
		WebView popup = start("0");
		String location = openPage(popup);
		// At level 0 the page gets a javascript: URL once it finishes, so the sign-in happens
		// without showing the page.
		assertTrue(shadowOf(popup).getLastLoadedUrl().startsWith("javascript:"));
		follow(popup, location);
		await(() -> ShadowDialog.getLatestDialog() instanceof RefreshView);
		// The refresh view is up but the listener is still empty, which proves the answer is held
		// back and arrives only once awaitListener advances the clock.
		assertNull(listener.method);
		awaitListener();

		assertEquals(Method.AUTO_MODE_REQUEST, listener.method);
		assertTrue(listener.result.getJSONObject("data").has("refresh_token"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void levelOneShowsTheDialog() throws Exception {
		WebView popup = start("1");
		String location = openPage(popup);
		// Unlike level 0, at level 1 the sign-in dialog is showing as soon as the first page
		// finishes.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		follow(popup, location);
		awaitListener();

		assertEquals(Method.AUTO_MODE_REQUEST, listener.method);
		assertEquals("成功", listener.result.getString("msg"));
		assertFalse(dialog.isShowing());
	}

	/** Level 2: Auto_Dialog's page finishes; returns the provider's redirect for it. */
	private String openAutoDialog() throws Exception {
		openPage(start("2"));
		// The second openPage runs on a newly created WebView, since LastWebView.last has moved on
		// to it.
		return openPage(LastWebView.last);
	}

	@Test
	public void levelTwoOpensTheAutoDialogWithTheMobileNumber() throws Exception {
		String location = openAutoDialog();
		WebView auto = LastWebView.last;
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The mobile number the provider was started with must appear in the URL of the second
		// WebView.
		assertTrue(shadowOf(auto).getLastLoadedUrl().contains(MOBILE));
		// a page of the provider that names the redirect address is no redirect
		assertFalse(shadowOf(auto).getWebViewClient().shouldOverrideUrlLoading(auto,
				"https://api.oauth-provider.example/oauth2/login?redirect_uri=" + REDIRECT_URI + "&clt=1"));
		follow(auto, location);
		awaitListener();

		assertEquals(Method.AUTO_MODE_REQUEST, listener.method);
		assertTrue(listener.result.getJSONObject("data").has("access_token"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backWhileTheTokenIsOnItsWayStillAnswers() throws Exception {
		String location = openAutoDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		follow(LastWebView.last, location);
		// Back is pressed after the redirect has been taken over, while the answer is still
		// pending.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitListener();

		assertEquals(Method.AUTO_MODE_REQUEST, listener.method);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aTokenRedirectWithoutATokenFails() throws Exception {
		// The three-argument constructor selects token mode, so a redirect that carries only an
		// error cannot yield a token.
		WebView popup = start(new WogarOAuth(context, CLIENT_ID, REDIRECT_URI), "1");
		openPage(popup);
		follow(popup, REDIRECT_URI + "?error=access_denied");
		awaitListener();

		assertEquals(Method.AUTO_MODE_REQUEST, listener.method);
		assertNotNull(listener.error);
	}

	@Test
	public void theLoadingViewBelongsToTheActivityThatAsks() {
		// A finished first activity must not be reused by the loading view.
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshView.getInstance(first, android.R.style.Theme_Dialog);
		first.finish();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();

		// The Dialog context is a ContextWrapper, so its base context shows which activity the
		// view was built for.
		assertSame(second, ((ContextWrapper) RefreshView.getInstance(second, android.R.style.Theme_Dialog).getContext()).getBaseContext());
	}

	@Test
	public void aRefusedNumberFails() {
		// An empty client id ends in onWoOauthFail, tagged AUTO_MODE_REQUEST, with the fixed
		// message asserted below.
		new WogarOAuth(context, "", CLIENT_SECRET, REDIRECT_URI).automaticAuthorizeMode(listener, 720, 1280, 0, android.R.style.Theme_Dialog);
		awaitListener();

		assertEquals(Method.AUTO_MODE_REQUEST, listener.method);
		assertEquals("net取号失败", listener.error);
	}

	@Test
	public void automaticModeNeedsMobileDataAndTheCarrierSim() {
		WogarOAuth oauth = new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals("wifi的情况下，不能启动自动模式", oauth.automaticAuthorizeMode(listener, 720, 1280, 0, android.R.style.Theme_Dialog));

		network(ConnectivityManager.TYPE_MOBILE);
		// Mobile data with operator code 46000 fails the SIM check that setUpHost's 46001 passes.
		shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperator("46000");
		assertEquals("非中国联通sim卡，不能启动自动模式", oauth.automaticAuthorizeMode(listener, 720, 1280, 0, android.R.style.Theme_Dialog));

		network(-1);
		assertEquals("网络不可用", oauth.automaticAuthorizeMode(listener, 720, 1280, 0, android.R.style.Theme_Dialog));
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		// The toast is cleared first, so the next assertion proves manual mode shows its own
		// toast.
		ShadowToast.reset();
		oauth.manualAuthorizationMode(listener, false, android.R.style.Theme_Dialog);
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		// With no network, manual mode opens no WebView and calls no listener.
		assertNull(LastWebView.last);
		assertNull(listener.method);
	}
}
