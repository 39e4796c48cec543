/*
 * Builds a dialog that shows a result string under a fixed title, sized from the given screen
 * width and height. The constructor stacks a title view and a content view in a vertical layout,
 * sets it as the dialog's content, and wires a click on that layout to dismiss the dialog; show
 * then displays it.
 */
package com.unicom.oauth.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unicom.oauth.util.MResource;

public class ShowInfoDialog {
	private Context context;
	private Dialog dialog;
	LinearLayout ll;
	float screenWidth;
	float screenHeight;

	/**
	 * The width and height are used directly as pixel sizes, so both text views span the full
	 * given width.
	 */
	public ShowInfoDialog(Context context, String data, float screenWidth,
			float screenHeight) {
		this.context = context;

		// dialog theme style resource
		dialog = new Dialog(context, MResource.getIdByName(context, "style", "oauth_dialog"));
		// Outside touches do not close the dialog; the layout click listener below is the
		// in-dialog way to dismiss it.
		dialog.setCanceledOnTouchOutside(false);
		ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(llp);

		TextView tvTitle = new TextView(context);
		// Flooring then casting turns a width of 719.8 into 719 pixels.
		int Width = (int) Math.floor(screenWidth);
		int Height = (int) Math.floor(screenHeight);
		// The title gets a fifth of the height and the content the rest: Height 999 gives 199 and 800.
		ViewGroup.LayoutParams paTitle = new ViewGroup.LayoutParams(Width,
				Height / 5);
		tvTitle.setText("请求结果");
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setTextSize(20);
		tvTitle.setGravity(Gravity.CENTER);

		TextView tvContent = new TextView(context);
		ViewGroup.LayoutParams pa = new ViewGroup.LayoutParams(Width,
				Height - Height / 5);
		tvContent.setText(data);
		tvContent.setTextColor(Color.BLACK);
		tvContent.setTextSize(16);
		tvContent.setGravity(Gravity.CENTER);
		// The 100-pixel side padding wraps the text inside the full-width content area.
		tvContent.setPadding(100, 0, 100, 0);

		TextView tvOk = new TextView(context);
		ViewGroup.LayoutParams paOK = new ViewGroup.LayoutParams(800, 70);
		tvOk.setText("确定");
		tvOk.setTextColor(Color.BLACK);
		tvOk.setTextSize(20);
		tvOk.setGravity(Gravity.CENTER);

		ll.addView(tvTitle, paTitle);
		ll.addView(tvContent, pa);

		dialog.setContentView(ll);

		// Text views are not clickable by default, so taps on them pass to this listener.
		ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

}
