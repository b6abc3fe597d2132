// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers. See NimStandIn for how it works.
package com.netease.nimlib.sdk;

public enum StatusCode {
    INVALID, UNLOGIN, NET_BROKEN, CONNECTING, LOGINING, SYNCING, LOGINED, KICKOUT, KICK_BY_OTHER_CLIENT, FORBIDDEN, PWD_ERROR
}
