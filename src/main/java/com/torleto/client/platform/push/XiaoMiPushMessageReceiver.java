/*
 * Handles Xiaomi push callbacks on top of the NIM MiPushMessageReceiver. A clicked notification is
 * converted to PushMessageInfo and opened through PushManager when the conversion is non-null. A
 * register command result is reported to PushManager.onBindResult and logged under the
 * AppPushServer tag. The arrival, pass-through and general command callbacks do nothing.
 */
package com.torleto.client.platform.push;

import android.content.Context;

import com.torleto.client.platform.im.PushMessageInfo;
import com.torleto.platform.tools.AppLogs;
import com.netease.nimlib.sdk.mixpush.MiPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

/**
 * 小米云推送的接收 receiver
 */

public class XiaoMiPushMessageReceiver extends MiPushMessageReceiver {

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {

	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
		PushMessageInfo messageInfo = PushMessageInfo.fromMiPushMessage(miPushMessage);
		if (messageInfo != null) {
			PushManager.openPushMessage(context, messageInfo);
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
		// 可查看MiPushMessage类的get方法获取相关属性
	}


	@Override
	public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {

	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
		String cmd = miPushCommandMessage.getCommand();

		List<String> arg = miPushCommandMessage.getCommandArguments();
		// Takes the first command argument, or null when the list is null or empty; for a
		// successful register this value becomes the bound id.
		String cmdArg1 = ((arg != null && arg.size() > 0) ? arg.get(0) : null);
		if ("register".equals(cmd)) {
			// Only result code 0 counts as success, and cmdArg1 is then passed on as it is, even
			// when null.
			if (miPushCommandMessage.getResultCode() == 0L) {
				PushManager.onBindResult(true, cmdArg1);
				AppLogs.logWithTag("AppPushServer", "小米推送注册成功" + cmdArg1);
			} else {
				PushManager.onBindResult(false, null);
				AppLogs.logWithTag("AppPushServer", "小米推送注册失败");
			}
		} else {
			// Results for commands other than register are only logged with their reason and never
			// reach PushManager.
			AppLogs.logWithTag("AppPushServer", miPushCommandMessage.getReason());
		}
	}
}
