/*
 * Pairs a list of chat records with a RetryTimer; both start null and are supplied by the caller.
 */
package com.torleto.client.model.chat;

import com.torleto.client.model.RetryTimer;

import java.util.List;

public class ChatSession {
    public RetryTimer info;
    public List<ChatRecord> records;

    public ChatSession() {
        this.info = null;
        this.records = null;
    }

    /**
     * Empties the list and resets the timer in place, keeping both objects, and skips whichever of
     * them is null.
     */
    public void clear() {
        if (this.records != null) {
            this.records.clear();
        }
        if (this.info != null) {
            this.info.reset();
        }
    }
}
