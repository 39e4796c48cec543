/*
 * Replaces WebView.loadUrl in Robolectric so that each call records its WebView in one static
 * field before running the normal shadow behaviour.
 */
package com.unicom.oauth;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Remembers the last WebView that loaded a URL, so that a test can play the browser for the
 * dialogs that the library makes inside itself.
 */
@Implements(WebView.class)
public class LastWebView extends ShadowWebView {
	/**
	 * Shared by every WebView in the process, so ProviderTest.setUpHost resets it before each
	 * test.
	 */
	static WebView last;

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		last = webView;
		// Delegating keeps getLastLoadedUrl working for openPage.
		super.loadUrl(url);
	}
}
