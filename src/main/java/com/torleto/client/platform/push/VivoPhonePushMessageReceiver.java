package com.torleto.client.platform.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torleto.client.platform.im.PushMessageInfo;
import com.netease.nimlib.sdk.mixpush.VivoPushMessageReceiver;
import com.vivo.push.model.UPSNotificationMessage;

/**
 * 步步高vivo云推送的接收 receiver
 */

public class VivoPhonePushMessageReceiver extends VivoPushMessageReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only an intent carrying a registerID extra is treated as a bind result. An empty one
		// reports failure, and the SDK base handler still runs afterwards.
		if (intent != null && intent.hasExtra("registerID")) {
			String s = intent.getStringExtra("registerID");
			if (!TextUtils.isEmpty(s)) {
				PushManager.onBindResult(true, s);
			} else {
				PushManager.onBindResult(false, null);

			}
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
		PushMessageInfo messageInfo = PushMessageInfo.fromUPSNotificationMessage(upsNotificationMessage);
		if (messageInfo != null) {
			PushManager.openPushMessage(context, messageInfo);
		}
	}

	@Override
	public void onReceiveRegId(Context context, String s) {
		// This reports the same bind outcome as onReceive, then defers to the SDK base handler.
		if (!TextUtils.isEmpty(s)) {
			PushManager.onBindResult(true, s);
		} else {
			PushManager.onBindResult(false, null);
		}
		super.onReceiveRegId(context, s);
	}
}
