/*
 * Resolves a resource id by type and name at run time, through the host app's own package name.
 */
package com.unicom.oauth.util;

import android.content.Context;

/**
 * @Description: 按名称取应用包中的资源id
 */
public class MResource {

	/**
	 * @param type 资源类型，如 id、layout
	 * @param name 资源名称
	 * @return 资源id，找不到时为0
	 */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
