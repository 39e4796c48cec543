/*
 * Runs the example SignInActivity end to end: its sign-in WebView is ready as soon as setup
 * returns, and the test plays the browser. It then waits until a dialog other than the sign-in one
 * is showing. The second child of that dialog's layout must be a TextView whose text contains the
 * token.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unicom.oauth.example.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Runs the example host app against the stand-in provider. */
public class ExampleTest extends ProviderTest {

	@Test
	public void exampleSignsInAndShowsTheToken() throws Exception {
		Robolectric.buildActivity(SignInActivity.class).setup();
		WebView webView = LastWebView.last;
		String location = openPage(webView);
		Dialog signIn = ShadowDialog.getLatestDialog();
		follow(webView, location);
		// Waiting for a different latest dialog shows that the result dialog replaced the sign-in
		// dialog.
		await(() -> ShadowDialog.getLatestDialog() != signIn);

		Dialog result = ShadowDialog.getLatestDialog();
		LinearLayout layout = (LinearLayout) ((ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(result.isShowing());
		assertTrue(((TextView) layout.getChildAt(1)).getText().toString().contains("access_token"));
	}
}
