// Stand-in for a phone maker's push SDK (not served by any registry): a plain type with only the members this
// app calls. The maker's push service does not exist here, so nothing ever sends one.
package com.xiaomi.mipush.sdk;

import java.util.Map;

/** A Xiaomi push notification or pass-through message. */
public class MiPushMessage {
    private final String title;
    private final String description;
    private final String content;
    private final int notifyId;
    private final Map<String, String> extra;

    public MiPushMessage(String title, String description, String content, int notifyId, Map<String, String> extra) {
        this.title = title;
        this.description = description;
        this.content = content;
        this.notifyId = notifyId;
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
