/*
 * Device helpers: a carrier label derived from the SIM operator code, the default display's width
 * and height, and an installed-package check. Each method fetches its system service on every call
 * and keeps no state. The label returned for the 46001 and 46010 prefixes is the string that
 * Auto_Dialog's isSendUUID compares against.
 */
package com.unicom.oauth.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/** 
 * @Description: 一些工具方法
 */
public class Utils {


	public static String getSimType(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getSimOperator();
		String imsi = telManager.getSubscriberId(); // 取出IMSI
		if (operator != null) {
			// "46000" must match the whole operator code, while the other codes only need to match
			// as prefixes.
			if (operator.equals("46000") || operator.startsWith("46002") || operator.startsWith("46007")) {
				return "中国移动";
			} else if (operator.startsWith("46001") || operator.startsWith("46010")) {
				return "中国联通";
			} else if (operator.startsWith("46003")) {
				return "中国电信";
			}
		}
		// 运营商名字
		String ISPName = telManager.getNetworkOperatorName();
		// 手机IMEI号
		String DeviceId = telManager.getDeviceId();
		// This is the fallback when the operator is null or matches no branch. For example,
		// operator "31026", name "N" and device id "D" give "31026-N-D", and a null operator gives
		// "null-N-D".
		return operator + "-" + ISPName + "-" + DeviceId;
	}

	/**
	 * 获取设备宽度
	 */
	public static int getDivWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	/**
	 * 获取设备高度
	 */
	public static int getDivHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getHeight();
	}

	/**
	 * 通过包名判断第三方应用程序是否已安装
	 * 
	 * @param context
	 * @param packageName
	 * @return 返回状态 true 已找到 false未找到
	 */
	public static boolean fetchOauth(Context context,String packageName) {
		// A null package list leaves pName empty, so the method then returns false.
		PackageManager packageManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名   
		// 从pinfo中将包名字逐一取出，压入pName list中   
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		// The check is an exact, case-sensitive match on the package name, found by a linear scan
		// of the collected list.
		return pName.contains(packageName);// 判断是否已安装指定的包程序名
	}
}
