/*
 * Runs the automatic number lookup after a delay: a Timer thread checks connectivity, calls
 * WagarPass.getNetNumber synchronously over mobile data, and posts the outcome to a Handler.
 * Message 1 carries the location, the security level and, for level 2, the mobile number packed
 * into one string. Message 2 means failure, which reaches the listener and dismisses the shared
 * RefreshView.
 */
package com.unicom.oauth.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unicom.oauth.http.Method;
import com.unicom.oauth.util.NetWorkUtils;
import com.unicom.oauth.util.WoOauthCallbackListener;
import com.unicom.oauth.view.PopupDialog;
import com.unicom.oauth.view.RefreshView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NetGetNumber {

	private Context context;
	private int delaytime;
	WoOauthCallbackListener listener;
	private SharedPreferences share;
	float screenWidth;
	float screenHeight;
	int theme;
	RefreshView dialog;
	private String mode;

	public NetGetNumber(Context context, WoOauthCallbackListener listener_,
			float screenWidth, float screenHeight, int delaytime,
			int theme,String mode) {
		this.context = context;
		this.delaytime = delaytime;
		this.listener = listener_;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.theme = theme;
		this.mode=mode;
		share = context.getSharedPreferences("WagarPass", context.MODE_PRIVATE);
		dialog = RefreshView.getInstance(context, theme);
	}

	/**
	 * task is a single field and a TimerTask can be scheduled only once, so a second call on the
	 * same instance throws IllegalStateException. delaytime is in seconds, e.g. 3 gives 3000 ms.
	 */
	public void startNetGetNumber() {
		Timer timer = new Timer();
		timer.schedule(task, delaytime * 1000);
	}
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Looper.prepare();
			if (NetWorkUtils.checkNetworkAvailable(context)) {
				// WIFI上网
				if (NetWorkUtils.isWifiActive(context)) {
					// Active Wi-Fi is reported as failure, the same as having no network.
					mhandler.sendEmptyMessage(2);
				} else {
					String clt = "0";
					WagarPass wagarPass = new WagarPass();
					String client_id = share.getString("client_id", "");
					String redirect_uri = share
							.getString("redirect_uri", "");
					String result = wagarPass.getNetNumber(client_id, clt, redirect_uri,mode, context);
					// Only a body containing the text location is parsed. A null result from a
					// failed request, or any other body, becomes message 2.
					if (result != null && result.contains("location")) {
						JSONObject data;
						String location;
						String secureLv;
						String mobile;
						try {
							data = new JSONObject(result);
							location = data.getString("location");
							secureLv = data.getString("secureLv");
							mobile = data.getString("mobile");
							String dataNet=null;
							// The fields are joined with &-& so one string object carries them.
							// Location L, level 2 and mobile M give L&-&2&-&M, while level 1 gives
							// L&-&1.
							if("2".equals(secureLv)){
								dataNet = location+"&-&"+secureLv+"&-&"+mobile;
							}else{
								dataNet = location+"&-&"+secureLv;
							}
							Message msg =new Message();
							msg.obj=dataNet;
							msg.what=1;
							mhandler.sendMessage(msg);
						} catch (JSONException e1) {
							e1.printStackTrace();
							mhandler.sendEmptyMessage(2);
						}
					} else {
						Message msg = mhandler.obtainMessage();
						msg.what=2;
						mhandler.sendMessage(msg);

					}
				}
			} else {
				mhandler.sendEmptyMessage(2);
			}
		};
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * handleMessage runs there rather than on the Timer thread.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				String dataNet=msg.obj.toString();
				String location =dataNet.split("&-&")[0];
				String secureLv = dataNet.split("&-&")[1];
				String mobile="";
				if ("2".equals(secureLv)) {
					mobile = dataNet.split("&-&")[2];
					int secLv = Integer.valueOf(secureLv);
					new PopupDialog(context, listener, screenWidth,
							screenHeight, location, secLv, theme,
							mobile,mode);
				} else {
					int secLv = Integer.valueOf(secureLv);
					new PopupDialog(context, listener,screenWidth, screenHeight, location, secLv, theme,mobile,mode);
				}
				break;
			case 2:
				// Reports with the automatic-mode request code, then cancels and clears the
				// RefreshView taken in the constructor.
				listener.onWoOauthFail("net取号失败", Method.AUTO_MODE_REQUEST);
				dialog.cancel();
				dialog.clear();
				break;
			default:
				break;
			}
		};
	};

}
