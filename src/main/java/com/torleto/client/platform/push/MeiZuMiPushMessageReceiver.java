/*
 * Handles Meizu push callbacks on top of the NIM MeiZuPushReceiver and acts on only two of them.
 * Registration reports to PushManager.onBindResult: success with the push id when that id is
 * non-empty, otherwise failure with null. A notification click is converted to PushMessageInfo
 * and, when the conversion is non-null, passed to PushManager.openPushMessage. Every other status
 * and notification callback is empty.
 */
package com.torleto.client.platform.push;

import android.content.Context;
import android.text.TextUtils;

import com.torleto.client.platform.im.PushMessageInfo;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.netease.nimlib.sdk.mixpush.MeiZuPushReceiver;

/**
 * 魅族云推送的接收 receiver
 */

public class MeiZuMiPushMessageReceiver extends MeiZuPushReceiver {
	@Override
	public void onRegister(Context context, String s) {
		// TextUtils.isEmpty covers both null and "", so PushManager never receives an empty id as
		// bound.
		if (!TextUtils.isEmpty(s)) {
			PushManager.onBindResult(true, s);
		} else {
			PushManager.onBindResult(false, null);
		}
	}

	@Override
	@Deprecated
	public void onUnRegister(Context context, boolean b) {

	}

	@Override
	public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

	}

	@Override
	public void onRegisterStatus(Context context, RegisterStatus registerStatus) {

	}

	@Override
	public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

	}

	@Override
	public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

	}

	@Override
	public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

	}

	@Override
	public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {

	}

	@Override
	public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
		PushMessageInfo messageInfo = PushMessageInfo.fromMzPushMessage(mzPushMessage);
		// When the converter returns null, nothing is opened and the click is silently ignored.
		if (messageInfo != null) {
			PushManager.openPushMessage(context, messageInfo);
		}
	}

	@Override
	public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {

	}
}
