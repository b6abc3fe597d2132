/*
 * Pairs a RetryTimer with an ArrayList of TopicInfo; size() returns 0 while items is still null.
 */
package com.torleto.client.model.item;

import com.torleto.client.model.RetryTimer;
import com.torleto.client.model.item.entity.TopicInfo;

import java.util.ArrayList;

public class ItemSet {
    public RetryTimer info;
    public ArrayList<TopicInfo> items;

    public int size() {
        return (items == null) ? 0 : items.size();
    }
}
