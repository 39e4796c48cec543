/*
 * Checks the device-information helpers and encoders against shadowed telephony, display and
 * package state. phoneFacts maps operator codes to names, reads the user agent and device fields,
 * the display size and whether a package is installed. encodingHelpers covers percent-encoding,
 * UUID format, a known HMAC-SHA1 answer and a Bitmap round trip through text.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.unicom.oauth.service.WogarOAuth;
import com.unicom.oauth.util.AddUA;
import com.unicom.oauth.util.HMAC_SHA1;
import com.unicom.oauth.util.PhoneInfoUtils;
import com.unicom.oauth.util.Utils;
import com.unicom.oauth.view.PopupDialog;

import java.util.HexFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PhoneTest extends ProviderTest {

	@Test
	public void phoneFacts() {
		ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
		String[][] carriers = { { "46000", "中国移动" }, { "46007", "中国移动" }, { "46010", "中国联通" }, { "46003", "中国电信" } };
		for (String[] carrier : carriers) {
			telephony.setSimOperator(carrier[0]);
			// Each listed operator code must map to the name beside it.
			assertEquals(carrier[1], Utils.getSimType(context));
		}
		telephony.setSimOperator("31026");
		telephony.setNetworkOperatorName("Other");
		telephony.setDeviceId("860001");
		// An unlisted code yields operator code, network operator name and device id joined by
		// hyphens.
		assertEquals("31026-Other-860001", Utils.getSimType(context));

		assertTrue(AddUA.addUA(context).endsWith(" (" + Build.MANUFACTURER + " " + Build.MODEL + ";com.unicom.oauth;OauthSDK/1.0)"));
		assertTrue(AddUA.getPhonoInfo(context).contains("\nSimOperator = 31026\n"));
		telephony.setDeviceSoftwareVersion("SV-2");
		assertEquals("SV-2", PhoneInfoUtils.getPhoneType(context));

		Display display = context.getSystemService(WindowManager.class).getDefaultDisplay();
		shadowOf(display).setWidth(720);
		shadowOf(display).setHeight(1280);
		assertEquals(720, Utils.getDivWidth(context));
		assertEquals(1280, Utils.getDivHeight(context));

		assertFalse(Utils.fetchOauth(context, "com.example.other"));
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.other";
		shadowOf(context.getPackageManager()).installPackage(app);
		// fetchOauth becomes true only once the package is installed, so it checks whether that
		// package is installed.
		assertTrue(Utils.fetchOauth(context, "com.example.other"));
	}

	@Test
	public void encodingHelpers() throws Exception {
		// Space becomes %20, * becomes %2A, ~ stays as it is and / becomes %2F; null gives an
		// empty string.
		assertEquals("a%20b%2A~%2F", WogarOAuth.encode("a b*~/"));
		assertEquals("", WogarOAuth.encode(null));
		// The UUID comes back as 32 lowercase hex digits with no hyphens.
		assertTrue(WogarOAuth.getUUID().matches("[0-9a-f]{32}"));
		// RFC 2202, test case 2
		assertArrayEquals(HexFormat.of().parseHex("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"),
				HMAC_SHA1.HmacSHA1Encrypt("what do ya want for nothing?", "Jefe"));

		PopupDialog popup = new PopupDialog(context, listener, 720, 1280, "", 1, android.R.style.Theme_Dialog, "", "code");
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		// The pixel is fully opaque, so premultiplied alpha cannot change its value on the way
		// back.
		bitmap.setPixel(1, 1, 0xFF3399FF);
		String text = popup.bitmaptoString(bitmap);
		// Base64 characters, with line breaks allowed.
		assertTrue(text.matches("[A-Za-z0-9+/=\\n]+"));
		Bitmap back = popup.stringtoBitmap(text);
		assertEquals(3, back.getWidth());
		assertEquals(2, back.getHeight());
		assertEquals(0xFF3399FF, back.getPixel(1, 1));
	}
}
