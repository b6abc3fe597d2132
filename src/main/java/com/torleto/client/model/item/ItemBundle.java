/*
 * Holds a RetryTimer and a list of CycleStats, both null until a caller assigns them.
 */
package com.torleto.client.model.item;

import com.torleto.client.model.RetryTimer;
import com.torleto.client.model.item.entity.CycleStats;

import java.util.List;

public class ItemBundle {
    public RetryTimer info = null;
    public List<CycleStats> items = null;
}
