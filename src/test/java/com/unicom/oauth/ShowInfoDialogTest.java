/*
 * Builds a ShowInfoDialog without the provider setup and checks its title, text and sizes, and
 * that tapping the layout closes it.
 */
package com.unicom.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unicom.oauth.view.ShowInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowInfoDialogTest {

	@Test
	public void titleTakesAFifthAndTheTextTheRestAndATapCloses() {
		new ShowInfoDialog(RuntimeEnvironment.getApplication(), "the result", 600, 999).show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		LinearLayout layout = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		TextView title = (TextView) layout.getChildAt(0);
		TextView content = (TextView) layout.getChildAt(1);

		assertEquals("请求结果", title.getText().toString());
		assertEquals("the result", content.getText().toString());
		// With a height of 999, the title gets 999 / 5 = 199 after integer division.
		assertEquals(199, title.getLayoutParams().height);
		// The text gets the remaining 999 - 199 = 800, and the full width of 600.
		assertEquals(800, content.getLayoutParams().height);
		assertEquals(600, content.getLayoutParams().width);
		layout.performClick();
		assertFalse(dialog.isShowing());
	}
}
