/*
 * Pairs a RetryTimer with a list of Stats; size() counts a null list as 0 items.
 */
package com.torleto.client.model.feed;

import com.torleto.client.model.RetryTimer;

import java.util.List;

public class StatsPage {
    public RetryTimer info = null;
    public List<Stats> items = null;

    public int size() {
        return (items == null) ? 0 : items.size();
    }
}
