// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers. See NimStandIn for how it works.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
