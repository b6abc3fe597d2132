/*
 * Caches ItemSettings per long key, loaded by TimedFlagCache.loadFlags300 on a key's first use and
 * served from the map after a successful load. Setters update a field and persist it under a fixed
 * id: 302 for count, 301 for active, 305 for level and 306 for locked. Each setter returns the
 * storage result. The remote methods bypass the map and use ids 303 and 304. queryRemote also
 * cross-checks id 303 before it trusts a stored 1. The class is not synchronized.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class ValueStore  implements Setting {

    HashMap<Long, ItemSettings> entries = null;

    public void clear()
    {
        if (entries != null)
            entries.clear();
    }

    /**
     * It returns false when the map was just created, so getEntry knows there is nothing to look
     * up.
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
     * A cached entry is returned directly. With load true, a new ItemSettings is cached only if
     * loadFlags300 returns true; otherwise the defaults are returned uncached and reloaded next
     * time. With load false and no cached entry, the result is null.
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
            if(TimedFlagCache.loadFlags300(ret, String.valueOf(offset)))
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
     * A count of 0 or less returns the default, so 0 with default 5 gives 5.
     */
    public int getCount(long offset, int defaultVal)
    {
        ItemSettings ret = getEntry(offset, true);
        if(ret == null)
            return defaultVal;
        return ret.count > 0 ? ret.count : defaultVal;
    }

    /**
     * The value goes into count. The in-memory update is kept only on a cached entry, and the save
     * under id 302 decides what later reloads see.
     */
    @Override
    public boolean setValue(long offset, int value, boolean sendRemote) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.count = value;
        }
        return TimedFlagCache.saveValue(302, offset, value, sendRemote);
    }

    @Override
    public boolean setEnabled(long offset, boolean active) {
        ItemSettings ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.active = active;
        }

        return TimedFlagCache.saveToggle(301, offset, active);
    }

    /**
     * Level 0 or below falls back to the default: -2 with default 1 returns 1.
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

        return TimedFlagCache.saveValue(305, offset, level, sendRemote);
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

        return TimedFlagCache.saveToggle(306, offset, locked);
    }

    public boolean checkRemote(long offset)
    {
        return TimedFlagCache.isSet(303, offset);
    }

    /**
     * Example: if id 304 holds 1 and id 303 is not set, the result is 0. If it holds 2, the result
     * is 2 whatever 303 is. When 304 has nothing stored, the default passes through, and a default
     * of 1 is also subject to the 303 check.
     */
    public int queryRemote(long offset, int defaultVal)
    {
       int ret = TimedFlagCache.getValue(304, offset, defaultVal);
       // a stored 1 only counts while flag 303 is set
       if (ret == 1 && !TimedFlagCache.isSet(303, offset)) {
           return 0;
       }
       return ret;
    }

    public boolean sendRemote(long offset, int answerId, boolean sendRemote)
    {
        return TimedFlagCache.saveValue(304, offset, answerId, sendRemote);
    }

    /**
     * This writes id 303, the flag that queryRemote checks before returning a stored 1.
     */
    public boolean sendRemoteFlag(long offset, boolean sendRemote)
    {
        return TimedFlagCache.saveToggle(303, offset, sendRemote);
    }

}
