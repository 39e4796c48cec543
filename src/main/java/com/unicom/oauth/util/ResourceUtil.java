/*
 * Resolves a layout id by name through MResource.
 */
package com.unicom.oauth.util;

import android.content.Context;

/**
 * @Description: 按名称取布局id
 */
public class ResourceUtil {

	public static int getLayoutId(Context context, String name) {
		return MResource.getIdByName(context, "layout", name);
	}
}
