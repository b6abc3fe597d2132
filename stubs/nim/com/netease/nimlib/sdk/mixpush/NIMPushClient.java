// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers.
// The phone makers' push services do not exist here: a test plays the phone and taps a mixed-push
// notification with clickNotification.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/** The mixed push's client: the app registers the handler of its notification clicks. */
public class NIMPushClient {
    private static MixPushMessageHandler handler;

    public static void registerMixPushMessageHandler(MixPushMessageHandler messageHandler) {
        handler = messageHandler;
    }

    /**
     * The user taps a mixed-push notification whose push payload is payload, and the app opens: on the main
     * looper, as the SDK does, the registered handler is given the payload; when none takes it, the app's
     * launcher screen opens.
     */
    public static void clickNotification(Context context, Map<String, String> payload) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler == null || !handler.onNotificationClicked(context, payload)) {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
    }
}
