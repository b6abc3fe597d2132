// Stand-in for a phone maker's push SDK (not served by any registry): a plain type with only the members this
// app calls. The maker's push service does not exist here, so nothing ever sends one.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Huawei's push receiver: subclasses override the callbacks they need. */
public abstract class PushReceiver extends BroadcastReceiver {
    /** What happened to a notification; the app reads none of them. */
    public enum Event {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
