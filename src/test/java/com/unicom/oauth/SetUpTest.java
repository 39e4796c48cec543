/*
 * Checks the settings the constructors write to the WagarPass SharedPreferences file. The
 * four-argument constructor stores the secret and mode "code". The three-argument constructor
 * stores mode "token" and no client_secret key. Both store the same authorize URL built from the
 * client id and redirect address.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.unicom.oauth.service.WogarOAuth;

import org.junit.Test;

public class SetUpTest extends ProviderTest {
	private static final String URL = "https://api.oauth-provider.example/oauth2/authorize?scope=read&state=test&display=mobile&client_id="
			+ CLIENT_ID + "&redirect_uri=" + REDIRECT_URI;

	private SharedPreferences prefs() {
		return context.getSharedPreferences("WagarPass", Context.MODE_PRIVATE);
	}

	@Test
	public void codeModeKeepsTheSecret() {
		new WogarOAuth(context, CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);

		SharedPreferences prefs = prefs();
		assertEquals(URL, prefs.getString("url", null));
		assertEquals(CLIENT_ID, prefs.getString("client_id", null));
		assertEquals(CLIENT_SECRET, prefs.getString("client_secret", null));
		assertEquals(REDIRECT_URI, prefs.getString("redirect_uri", null));
		assertEquals("code", prefs.getString("mode", null));
	}

	@Test
	public void tokenModeHasNoSecret() {
		new WogarOAuth(context, CLIENT_ID, REDIRECT_URI);

		SharedPreferences prefs = prefs();
		assertEquals(URL, prefs.getString("url", null));
		assertEquals(CLIENT_ID, prefs.getString("client_id", null));
		assertEquals(REDIRECT_URI, prefs.getString("redirect_uri", null));
		assertEquals("token", prefs.getString("mode", null));
		// contains, not a null value, so the key must be absent rather than stored empty.
		assertFalse(prefs.contains("client_secret"));
	}
}
