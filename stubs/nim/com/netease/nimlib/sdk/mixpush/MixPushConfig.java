// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers.
package com.netease.nimlib.sdk.mixpush;

/** Which phone maker's push channel NIM should use, and its credentials. */
public class MixPushConfig {
    public String xmAppId;
    public String xmAppKey;
    public String xmCertificateName;
    public String hwCertificateName;
    public String vivoCertificateName;
}
