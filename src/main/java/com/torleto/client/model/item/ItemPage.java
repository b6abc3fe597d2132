/*
 * Pairs a RetryTimer with a list of ItemDetail; size() reports 0 when the list is null instead of
 * throwing.
 */
package com.torleto.client.model.item;

import com.torleto.client.model.RetryTimer;
import com.torleto.client.model.item.entity.ItemDetail;

import java.util.List;

public class ItemPage {
    public RetryTimer info = null;
    public List<ItemDetail> items = null;

    public int size() {
        return (items == null) ? 0 : items.size();
    }
}
