/*
 * Caches ItemSettings per long key in a lazily created map. Entries are filled from
 * TimedFlagCache.loadFlags and written back to TimedFlagCache under fixed ids: 2 for count, 1 for
 * active, 5 for level and 6 for locked. Every getter and setter reaches the data through getEntry
 * with load true, so storage is read on a key's first use and the map serves it after a successful
 * load. The remote methods skip the map and use ids 3 and 4 directly. The class does no locking of
 * its own.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class CounterStore  implements Setting {

    HashMap<Long, ItemSettings> entries = null;

    public void clear()
    {
        if (entries != null)
            entries.clear();
    }

    /**
     * Returns false when it had to create the map, which tells getEntry there is nothing cached to
     * look up yet.
     */
    public boolean ensureMap()
    {
        if (entries == null) {
            entries = new HashMap<>(10);
            return false;
        }
        return true;
    }

    /**
     * A cached entry is returned first. Otherwise, with load true, a fresh ItemSettings is filled
     * by loadFlags and kept only when that call returns true. A failed load therefore returns an
     * uncached default object, and the key is reloaded on the next call. With load false and no
     * cached entry, the result is null.
     */
    public ItemSettings getEntry(long offset, boolean load)
    {
        if (ensureMap())
        {
            if(entries != null && entries.containsKey(offset))
            {
                return entries.get(offset);
            }
        }

        if(load)
        {
            ItemSettings ret = new ItemSettings();
            if(TimedFlagCache.loadFlags(ret, String.valueOf(offset)))
            {
                entries.put(offset, ret);
            }
            return ret;
        }

        return null;
    }

    public boolean isActive(long offset)
    {
        ItemSettings ret = getEntry(offset, true);
        if(ret == null)
            return false;
        return ret.active;
    }

    /**
     * Zero or negative counts are treated as unset. For example, count 0 with default 5 returns 5,
     * while count 7 returns 7.
     */
    public int getCount(long offset, int defaultVal)
    {
        ItemSettings ret = getEntry(offset, true);
        if(ret == null)
            return defaultVal;
        return ret.count > 0 ? ret.count : defaultVal;
    }

    /**
     * The in-memory count is changed before the save under id 2, and the save result is returned.
     * If the entry was not cached, the in-memory change is not kept, and later reads go back to
     * storage.
     */
    @Override
    public boolean setValue(long offset, int value, boolean sendRemote) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.count = value;
        }
        return TimedFlagCache.saveValue(2, offset, value, sendRemote);
    }

    @Override
    public boolean setEnabled(long offset, boolean active) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.active = active;
        }

        return TimedFlagCache.saveToggle(1, offset, active);
    }

    /**
     * Uses the same rule as getCount: level 0 with default 3 returns 3.
     */
    public int getLevel(long offset, int defaultVal)
    {
        ItemSettings ret = getEntry(offset, true);
        if(ret == null)
            return defaultVal;
        return ret.level > 0 ? ret.level : defaultVal;
    }

    public boolean setLevel(long offset, int level, boolean sendRemote) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.level = level;
        }

        return TimedFlagCache.saveValue(5, offset, level, sendRemote);
    }

    public boolean isLocked(long offset)
    {
        ItemSettings ret = getEntry(offset, true);
        if(ret == null)
            return false;
        return ret.locked;
    }

    public boolean setLocked(long offset, boolean locked) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.locked = locked;
        }

        return TimedFlagCache.saveToggle(6, offset, locked);
    }

    /**
     * These four methods never touch the map, so cached entries do not reflect what they read or
     * write.
     */
    public boolean checkRemote(long offset)
    {
        return TimedFlagCache.isSet(3, offset);
    }

    public int queryRemote(long offset, int defaultVal)
    {
        return TimedFlagCache.getValue(4, offset, defaultVal);
    }

    public boolean sendRemote(long offset, int answerId, boolean sendRemote)
    {
        return TimedFlagCache.saveValue(4, offset, answerId, sendRemote);
    }

    public boolean sendRemoteFlag(long offset, boolean sendRemote)
    {
        return TimedFlagCache.saveToggle(3, offset, sendRemote);
    }

}
