/*
 * Plain data holder for one chat message: its sender profile, text and image links, an optional
 * quoted record, and timing, state and retry counters.
 */
package com.torleto.client.model.chat;

import com.torleto.client.model.user.UserProfile;

import java.util.ArrayList;

public class ChatRecord {
    public int priority;
    public long id;
    public long sequence;
    public UserProfile profile;
    public String text;
    public int mode;
    public int type;
    public ArrayList<String> images;
    public ChatRecord quoted;
    public int count;
    public long createTime;
    public long updateTime;
    public long expireTime;
    public int state;
    public int retryCount;
    public Object payload;

    /**
     * images, quoted and payload start null, so readers must check them before use.
     */
    public ChatRecord() {
        this.images = null;
        this.quoted = null;
        this.payload = null;
        this.priority = 0;
        this.retryCount = 0;
    }
}
