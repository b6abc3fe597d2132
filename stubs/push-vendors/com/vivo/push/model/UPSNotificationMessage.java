// Stand-in for a phone maker's push SDK (not served by any registry): a plain type with only the members this
// app calls. The maker's push service does not exist here, so nothing ever sends one.
package com.vivo.push.model;

import java.util.Map;

/** A vivo push notification. */
public class UPSNotificationMessage {
    private final String title;
    private final String content;
    private final long msgId;
    private final Map<String, String> params;

    public UPSNotificationMessage(String title, String content, long msgId, Map<String, String> params) {
        this.title = title;
        this.content = content;
        this.msgId = msgId;
        this.params = params;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getMsgId() {
        return msgId;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
