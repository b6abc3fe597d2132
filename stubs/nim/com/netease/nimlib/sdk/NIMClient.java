// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers. See NimStandIn for how it works.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {
    protected NIMClient() {
    }

    public static void config(Context context, LoginInfo info, SDKOptions options) {
        NimStandIn.get().config(context, options);
        if (info != null) {
            NimStandIn.get().login(info);
        }
    }

    public static void initSDK() {
        NimStandIn.get().initialized = true;
    }

    public static StatusCode getStatus() {
        return NimStandIn.get().status;
    }

    /** AuthService, AuthServiceObserver, MsgService and MsgServiceObserve are all served by NimStandIn. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        if (clazz.isInstance(NimStandIn.get())) {
            return (T) NimStandIn.get();
        }
        throw new IllegalArgumentException("no such service in the NIM stand-in: " + clazz.getName());
    }
}
