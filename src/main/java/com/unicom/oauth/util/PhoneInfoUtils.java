/*
 * getPhoneType returns TelephonyManager's device software version string, not a phone type, and
 * that value may be null.
 */
package com.unicom.oauth.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/** 
 * @Description: 获取手机信息
 */
public class PhoneInfoUtils {

	public static String getPhoneType(Context context){
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceSoftwareVersion();//取得软件版本号：
	}
	
}
