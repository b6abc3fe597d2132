/*
 * Pairs an owner with a list of item details. size treats a null list as empty, so callers need no
 * null check.
 */
package com.torleto.client.model.asset;

import com.torleto.client.model.RetryTimer;

import java.util.ArrayList;

public class Catalog {
    public RetryTimer owner = null;
    public ArrayList<ItemDetail> entries = null;

    public int size() {
        return entries == null ? 0 : entries.size();
    }
}
