/*
 * Handles taps on notifications delivered through the IM SDK's mixed-push path by converting the
 * tap's map to a PushMessageInfo and passing it to PushManager.openPushMessage.
 */
package com.torleto.client.platform.push;

import android.content.Context;

import com.torleto.client.platform.im.PushMessageInfo;
import com.netease.nimlib.sdk.mixpush.MixPushMessageHandler;

import java.util.Map;

public class PushMixHandler implements MixPushMessageHandler {
    @Override
    public boolean onNotificationClicked(Context context, Map<String, String> map) {
        // Returns false and opens nothing when the map yields no message info.
        PushMessageInfo info = PushMessageInfo.fromMap(map);
        if (info != null) {
            PushManager.openPushMessage(context, info);
            return true;
        }
        return false;
    }

    @Override
    public boolean cleanMixPushNotifications(int type) {
        // Reports cleanup as handled for every type without cancelling anything here.
        return true;
    }
}
