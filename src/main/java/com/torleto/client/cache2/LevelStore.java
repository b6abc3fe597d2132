/*
 * Caches ItemSettings per long key, loaded by TimedFlagCache.loadFlags100 on a key's first use and
 * served from the map after a successful load. Setters update the entry's field and then persist
 * it under a fixed id: 102 for count, 101 for active, 105 for level and 106 for locked. Each
 * setter returns the storage result. The remote methods work directly on ids 103 and 104 and never
 * touch the map. The class itself is not synchronized.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class LevelStore implements Setting {

    HashMap<Long, ItemSettings> entries = null;

    public void clear()
    {
        if (entries != null)
            entries.clear();
    }

    /**
     * The false return means the map was just created, so getEntry skips a lookup that could not
     * succeed.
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
     * Only a load that returns true puts the entry in the map. Otherwise the caller gets an
     * uncached ItemSettings with all fields at defaults, and the next access tries storage again.
     * With load false, a key that is not cached gives null.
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
            if(TimedFlagCache.loadFlags100(ret, String.valueOf(offset)))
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
     * A positive count is returned as is. Zero or negative counts return the default, so -1 with
     * default 2 gives 2.
     */
    public int getCount(long offset, int defaultVal)
    {
        ItemSettings ret = getEntry(offset, true);
        if(ret == null)
            return defaultVal;
        return ret.count > 0 ? ret.count : defaultVal;
    }

    /**
     * setValue stores into count, not level. The local change persists in the map only when the
     * entry was cached.
     */
    @Override
    public boolean setValue(long offset, int value, boolean sendRemote) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.count = value;
        }
        return TimedFlagCache.saveValue(102, offset, value, sendRemote);
    }

    @Override
    public boolean setEnabled(long offset, boolean active) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.active = active;
        }

        return TimedFlagCache.saveToggle(101, offset, active);
    }

    /**
     * Level 0 counts as unset, so 0 with default 1 returns 1.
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

        return TimedFlagCache.saveValue(105, offset, level, sendRemote);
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

        return TimedFlagCache.saveToggle(106, offset, locked);
    }

    /**
     * The remote methods use only TimedFlagCache ids 103 and 104 and leave the cached entries
     * unchanged.
     */
    public boolean checkRemote(long offset)
    {
        return TimedFlagCache.isSet(103, offset);
    }

    public int queryRemote(long offset, int defaultVal)
    {
        return TimedFlagCache.getValue(104, offset, defaultVal);
    }

    public boolean sendRemote(long offset, int answerId, boolean sendRemote)
    {
        return TimedFlagCache.saveValue(104, offset, answerId, sendRemote);
    }

    public boolean sendRemoteFlag(long offset, boolean sendRemote)
    {
        return TimedFlagCache.saveToggle(103, offset, sendRemote);
    }

}
