/*
 * Builds a custom WebView user-agent string and, separately, a multi-line report of telephony
 * values. addUA appends the device manufacturer and model, the calling app's package name and that
 * app's version name to whatever Constants.UA holds at the time. Constants.UA must therefore be
 * filled first; Auto_Dialog does this by reading the WebView's default UA before overriding it. A
 * failed version lookup yields null, which string concatenation writes out as "null".
 */
package com.unicom.oauth.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/** 
 * @Description: 在UA中添加自定义UA(手机系统信息、APP信息)
 */
public class AddUA {

	/***
	 * 添加UA
	 * @return 原UA + " (制造商 型号;包名;OauthSDK/版本号)"
	 */
	public static String addUA(Context context) {
		// Build.MODEL and Build.MANUFACTURER are fixed per device, so across calls only the
		// context's package and version can change the result.
		String phoneName = Build.MODEL;// 手机名称
		String versionName = getAppInfo(context);
		String packageName = getPacName(context);
		String manufacturer = Build.MANUFACTURER;// 制造商

		// Example: with UA "U", manufacturer "M", model "X1", package "p.q" and version "2.0", the
		// result is "U (M X1;p.q;OauthSDK/2.0)". If Constants.UA is still empty, the result starts
		// with a space.
		return Constants.UA + " " + "(" + manufacturer + " " + phoneName + ";" + packageName + ";"+ "OauthSDK/" + versionName+")";
	}

	/**
	 * 获取软件版本号，失败时返回null
	 */
	private static String getAppInfo(Context context) {
		// Any exception, including a package that cannot be found, falls through to the null
		// return.
		try {
			String pkName = context.getPackageName();
			// Flags 0 request no optional package data, because only versionName is read.
			return context.getPackageManager().getPackageInfo(
					pkName, 0).versionName;
		} catch (Exception e) {
		}
		return null;
	}

	/***
	 * 获取包名
	 */
	private static String getPacName(Context context) {
		// This is the package that owns the given context, which is the host app rather than this
		// library.
		return context.getPackageName();
	}


	/**
	 * 获取手机信息
	 */
	public static String getPhonoInfo(Context context) {
		// Every getter result is concatenated as-is, so a null value prints as "null". No
		// exception is caught here, so a failure from any getter reaches the caller.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuilder builder = new StringBuilder();
		builder.append("\nDeviceId(IMEI) = "
				+ telephonyManager.getDeviceId());

		builder.append("\nDeviceSoftwareVersion = "
				+ telephonyManager.getDeviceSoftwareVersion());

		builder.append("\nLine1Number = "
				+ telephonyManager.getLine1Number());

		builder.append("\nNetworkCountryIso = "
				+ telephonyManager.getNetworkCountryIso());

		builder.append("\nNetworkOperator = "
				+ telephonyManager.getNetworkOperator());

		builder.append("\nNetworkOperatorName = "
				+ telephonyManager.getNetworkOperatorName());

		// getNetworkType, getPhoneType and getSimState return int codes, and those codes are
		// appended as raw numbers.
		builder.append("\nNetworkType = "
				+ telephonyManager.getNetworkType());

		builder.append("\nPhoneType = "
				+ telephonyManager.getPhoneType());

		builder.append("\nSimCountryIso = "
				+ telephonyManager.getSimCountryIso());

		builder.append("\nSimOperator = "
				+ telephonyManager.getSimOperator());

		builder.append("\nSimOperatorName = "
				+ telephonyManager.getSimOperatorName());

		builder.append("\nSimSerialNumber = "
				+ telephonyManager.getSimSerialNumber());

		builder.append("\nSimState = "
				+ telephonyManager.getSimState());

		builder.append("\nSubscriberId(IMSI) = "
				+ telephonyManager.getSubscriberId());

		builder.append("\nVoiceMailNumber = "
				+ telephonyManager.getVoiceMailNumber());

		// Each entry begins with "\n", so the returned text starts with a newline.
		return builder.toString();
	}
	
	
	
}
