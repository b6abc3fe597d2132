/*
 * Receives Huawei push callbacks through the NIM HWPushMessageReceiver base class. Of these, only
 * onToken reports anything to PushManager, and the event and state callbacks are empty.
 */
package com.torleto.client.platform.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.support.api.push.PushReceiver;
import com.torleto.platform.tools.AppLogs;
import com.netease.nimlib.sdk.mixpush.HWPushMessageReceiver;

/**
 * 华为云推送接收receiver
 */

public class HuaWeiPushMessageReceiver extends HWPushMessageReceiver {
	@Override
	public void onToken(Context context, String token, Bundle extras) {
		String belongId = extras.getString("belongId");

		// Binding succeeds only when a non-empty token is delivered, and that token becomes the
		// bound id.
		if (!TextUtils.isEmpty(token)) {
			PushManager.onBindResult(true, token);
		} else {
			PushManager.onBindResult(false, null);
		}
	}


	@Override
	public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {

	}

	@Override
	public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {

		try {
			String content = new String(bytes, "UTF-8");
		} catch (Exception e) {
			// A decoding failure is logged with the exception message under the AppPushServer tag,
			// and the method still returns false.
			AppLogs.logWithTag("AppPushServer", e.getMessage());
		}
		return false;
	}

	@Override
	public void onPushState(Context context, boolean b) {

	}
}
