/*
 * Wraps Umeng analytics calls so callers can report app start, page views and process death
 * without handling failures themselves. Every active method first asks AnalyticsConfig whether
 * reporting is allowed and catches any Exception, so SDK exceptions do not reach the caller.
 * initAnalytics configures the SDK and switches it to automatic page collection, so it should run
 * before the page and kill-process calls. The background, foreground and session hooks are empty.
 */
package com.torleto.client.tools;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟统计
 *
 */
public class AnalyticsHelper {
	
	public static void initAnalytics(Context app) {
		try {
			if(AnalyticsConfig.isAnalyticsEnabled()) {
				UMConfigure.setProcessEvent(true);
                AnalyticsConfig.preInit(app);
				UMConfigure.init(app, UMConfigure.DEVICE_TYPE_PHONE, null);
				MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
			}
		}catch (Exception ex) {
		}
	}
	
	public static void onPageStart(String fragment) {
		try {
			if(AnalyticsConfig.isAnalyticsEnabled()) {
				// A null or empty page name is skipped, so pages are never reported without a
				// name.
				if(!TextUtils.isEmpty(fragment)) {
					MobclickAgent.onPageStart(fragment);
				}
			}
		}catch (Exception ex) {
		}
	}
	
	public static void onPageEnd(String fragment) {
		try {
			if(AnalyticsConfig.isAnalyticsEnabled()) {
				if(!TextUtils.isEmpty(fragment)) {
					MobclickAgent.onPageEnd(fragment);
				}
			}
		}catch (Exception ex) {
		}
	}

	public static void onBackground(Context c) {
	}
	
	public static void onForeground(Context c) {
	}

	public static void onKillProcess(Context c) {
		try {
			if(AnalyticsConfig.isAnalyticsEnabled()) {
				MobclickAgent.onKillProcess(c);
			}
		}catch (Exception ex) {
		}
	}

	public static void onSessionStart(Context c) {
	}

	public static void onSessionEnd(Context c) {
	}
}
