/*
 * Wraps a list of album items with a RetryTimer. The no-argument constructor leaves both null,
 * while passing true creates them up front.
 */
package com.torleto.client.model.album;

import com.torleto.client.model.RetryTimer;

import java.util.ArrayList;

public class ItemList {
    public RetryTimer info = null;
    public ArrayList<AlbumItem> entries = null;

    public ItemList(boolean autoCreate) {
        if (autoCreate) {
            this.entries = new ArrayList();
            this.info = new RetryTimer();
        }
    }

    public int size() {
        return this.entries == null ? 0 : this.entries.size();
    }

    /**
     * Returns null instead of throwing when the list is missing or the index is out of range, such
     * as -1 or size().
     */
    public AlbumItem getEntry(int i) {
        if (this.entries == null || i < 0 || i >= this.entries.size()) {
            return null;
        }
        return entries.get(i);
    }

    public  ItemList() {
        this(false);
    }

    /**
     * Copies only enabled and lastTime into this list's own timer, creating that timer first if
     * needed; info2 must not be null.
     */
    public void copyInfo(RetryTimer info2) {
        if (this.info == null) {
            this.info = new RetryTimer();

        }
        this.info.enabled = info2.enabled;
        this.info.lastTime = info2.lastTime;
    }

}
