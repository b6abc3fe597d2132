/*
 * Caches a FlagEntry per long key, loaded through TimedFlagCache.loadSimpleFlags109 on first use
 * and kept only when that load succeeds. setValue persists under id 110 and setEnabled under id
 * 109. The class does not implement Setting, and it offers isEnabled but no value getter. There is
 * no locking.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.FlagEntry;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class TimerStore {

    HashMap<Long, FlagEntry> entries = null;

    public void clear()
    {
        if (entries != null)
            entries.clear();
    }

    public boolean ensureMap()
    {
        if (entries == null) {
            entries = new HashMap<>(10);
            return false;
        }
        return true;
    }

    /**
     * Returns the cached entry when present. Otherwise, with load true, a new FlagEntry is cached
     * only on a successful load, and with load false the result is null.
     */
    public FlagEntry getEntry(long offset, boolean load)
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
            FlagEntry ret = new FlagEntry();
            if(TimedFlagCache.loadSimpleFlags109(ret, String.valueOf(offset)))
            {
                entries.put(offset, ret);
            }
            return ret;
        }

        return null;
    }

    public boolean isEnabled(long offset)
    {
        FlagEntry ret = getEntry(offset, true);
        if(ret == null)
            return false;
        return ret.enabled;
    }

    /**
     * The value is changed in memory first. It survives there only if the entry was cached; either
     * way the result of the save under id 110 is returned.
     */
    public boolean setValue(long offset, int value, boolean sendRemote) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.value = value;
        }
        return TimedFlagCache.saveValue(110, offset, value, sendRemote);
    }

    public boolean setEnabled(long offset, boolean enabled) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.enabled = enabled;
        }

        return TimedFlagCache.saveToggle(109, offset, enabled);
    }

}
