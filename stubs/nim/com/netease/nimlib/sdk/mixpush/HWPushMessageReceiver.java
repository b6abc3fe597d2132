// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers.
// The phone makers' push services do not exist here, so no broadcast ever reaches these receivers.
package com.netease.nimlib.sdk.mixpush;

import com.huawei.hms.support.api.push.PushReceiver;

/** NIM's receiver for Huawei push: the callbacks are PushReceiver's. */
public class HWPushMessageReceiver extends PushReceiver {
}
