// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers. See NimStandIn for how it works.
package com.netease.nimlib.sdk.auth;

/** The kinds of other clients that can be logged in on the same account. */
public class ClientType {
    public static final int Windows = 4;
    public static final int Web = 16;
    public static final int MAC = 64;
}
