/*
 * Parses the JSON in the intent's body extra into a UMessage. It shows a chat notification when
 * the message converts to a non-null PushMessageInfo, then reports a click for it to UTrack.
 */
package com.torleto.client.platform.push;

import android.content.Context;
import android.content.Intent;

import com.torleto.client.platform.im.PushMessageInfo;
import com.torleto.client.tools.NotificationHelper;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * 友盟推送服务
 */
public class UmengPushIntentService extends UmengMessageService {
	@Override
	public void onMessage(Context context, Intent intent) {
		// If the body is malformed, JSONObject throws; the empty catch then skips both the
		// notification and the UTrack report.
		try {
			String message = intent.getStringExtra("body");
			UMessage uMessage = new UMessage(new JSONObject(message));
			PushMessageInfo pushMessageInfo = PushMessageInfo.fromUMessage(uMessage);

			if (pushMessageInfo != null) {
				NotificationHelper.showChatNotification(context, pushMessageInfo);
			}

			UTrack.getInstance(getApplicationContext())
					.trackMsgClick(uMessage);

		} catch (Exception e) {
		}
	}
}
