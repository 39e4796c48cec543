/*
 * Base for the sign-in tests. setUpHost starts a local OAuthServer, points HTTPS traffic at it
 * through the proxy properties, and puts the host on connected mobile data with operator code
 * 46001. Listener records the last callback. await, openPage and follow let a test play the
 * browser for the library's WebViews while running the main looper and its clock. Tests that clear
 * listener.method can wait for a fresh callback.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unicom.oauth.http.Method;
import com.unicom.oauth.util.WoOauthCallbackListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.OAuthServer;

/**
 * A host app on mobile data with a 46001 SIM, the library pointed at the stand-in provider by the
 * proxy setting and trusting its certificate, and a listener that records what the library reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LastWebView.class)
public abstract class ProviderTest {
	public static final String CLIENT_ID = "app-1";
	public static final String CLIENT_SECRET = "secret-1";
	public static final String REDIRECT_URI = "http://app.example/cb";
	public static final String MOBILE = "18612345678";

	protected Application context;
	protected OAuthServer provider;
	protected final Listener listener = new Listener();

	/**
	 * Each callback overwrites method, so a non-null method means some callback has arrived;
	 * result and error keep their last values until a test clears them.
	 */
	protected static class Listener implements WoOauthCallbackListener {
		JSONObject result;
		String error;
		Method method;

		@Override
		public void onWoOauthSuccess(JSONObject resultJSON, Method method) {
			this.result = resultJSON;
			this.method = method;
		}

		@Override
		public void onWoOauthFail(String errorMsg, Method method) {
			this.error = errorMsg;
			this.method = method;
		}

		@Override
		public void onWoOauthMongoliaLayerFinish() {
		}
	}

	@Before
	public void setUpHost() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// Pauses the shadow choreographer so frame callbacks wait for the looper clock that await
		// advances.
		ShadowChoreographer.setPaused(true);
		// LastWebView.last is static and would otherwise carry a WebView over from an earlier
		// test.
		LastWebView.last = null;
		startProvider("1");
		network(ConnectivityManager.TYPE_MOBILE);
		shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperator("46001");
	}

	@After
	public void stopProvider() throws IOException {
		provider.stop();
	}

	protected void startProvider(String secureLv) throws IOException {
		// The previous server is stopped first, so restarting at a new level leaves no old server
		// running.
		if (provider != null) {
			provider.stop();
		}
		// Port 0 lets the system choose a free port, and getPort reads it back for the proxy
		// setting.
		provider = new OAuthServer(0, MOBILE, secureLv);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(provider.getPort()));
		// HTTPS connections made after this use the socket factory from OAuthServer.sslContext.
		HttpsURLConnection.setDefaultSSLSocketFactory(OAuthServer.sslContext().getSocketFactory());
	}

	/** The active network: a ConnectivityManager type, or -1 for none. */
	protected void network(int type) {
		// A negative type removes the active network, which makes
		// NetWorkUtils.checkNetworkAvailable return false.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper, its clock and the background requests until the condition holds. */
	protected static void await(BooleanSupplier condition) {
		// At most 500 rounds, each advancing the main looper 50 ms and sleeping 20 ms in real time
		// so background threads can progress; a 3000 ms delay on the main thread therefore needs
		// 60 rounds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Fails the test if the condition still does not hold once the rounds run out.
		assertTrue(condition.getAsBoolean());
	}

	protected void awaitListener() {
		await(() -> listener.method != null);
	}

	/** Plays the browser: the page that the WebView loaded finishes, and its address at the provider answers with this redirect. */
	protected static String openPage(WebView webView) throws IOException {
		String url = shadowOf(webView).getLastLoadedUrl();
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are turned off so the Location header can be read instead of followed;
		// getHeaderField sends the request, and location is null if there is no redirect.
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		// The page is fetched before onPageFinished, so the provider has seen the request by the
		// time the library reacts.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		return location;
	}

	/** Plays the browser: the provider's redirect reaches the WebView, which the library takes over. */
	protected static void follow(WebView webView, String location) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The library must take over the redirect by returning true.
		assertTrue(client.shouldOverrideUrlLoading(webView, location));
	}
}
