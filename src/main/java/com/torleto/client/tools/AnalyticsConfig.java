/*
 * Central analytics switch: reporting is always enabled and pre-initialisation does nothing.
 */
package com.torleto.client.tools;

import android.content.Context;

/**
 * 哪些统计库开启，如何初始化
 *
 */
public class AnalyticsConfig {
	
	/**
	 * 能否上传友盟统计数据
	 */
	public static boolean isAnalyticsEnabled() {
        return true;
	}

	public static void preInit(Context app) {
	}
}
