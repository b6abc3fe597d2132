// Stand-in for a phone maker's push SDK (not served by any registry): a plain type with only the members this
// app calls. The maker's push service does not exist here, so nothing ever sends one.
package com.meizu.cloud.pushsdk.handler;

/** A Meizu push notification. */
public class MzPushMessage {
    private final String title;
    private final String content;
    private final int notifyId;
    private final String selfDefineContentString;

    public MzPushMessage(String title, String content, int notifyId, String selfDefineContentString) {
        this.title = title;
        this.content = content;
        this.notifyId = notifyId;
        this.selfDefineContentString = selfDefineContentString;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    /** The sender's own payload, a JSON object as text. */
    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }
}
