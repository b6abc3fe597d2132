/*
 * Holds the groups. get(i) returns null for a null list or for an index outside 0..size()-1, so
 * callers must check for null rather than catch an exception.
 */
package com.torleto.client.model.asset;

import java.util.ArrayList;

public class GroupList {
    public ArrayList<Group> list = null;

    public int size() {
        return list == null ? 0 : list.size();
    }

    public Group get(int i) {
        if (list != null && i >= 0 && i < size()) {
            return list.get(i);
        }
        return null;
    }
}
