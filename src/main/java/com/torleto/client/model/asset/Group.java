/*
 * Names a gift group and holds its items. size and get treat a null list as empty, and get returns
 * null for an out-of-range index instead of throwing.
 */
package com.torleto.client.model.asset;

import java.util.ArrayList;

public class Group {
    public long id = 0;
    public String name = "";
    public ArrayList<GiftItem> items = null;

    public int size() {
        return items == null ? 0 : items.size();
    }

    public GiftItem get(int i) {
        if (items != null && i >= 0 && i < size()) {
            return items.get(i);
        }
        return null;
    }
}
