/*
 * Caches a FlagEntry per long key. A key's first access loads it through
 * TimedFlagCache.loadSimpleFlags100, and the map keeps it only when that call returns true.
 * setValue persists under id 108 and setEnabled under id 107, after updating the entry in memory.
 * Each setter returns the storage result. The class does not lock.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class ToggleStore  implements Setting {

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
     * A fresh map skips the lookup. A cached key returns its entry. A failed load returns an
     * uncached default entry, and a missing key with load false returns null.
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
            if(TimedFlagCache.loadSimpleFlags100(ret, String.valueOf(offset)))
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
     * Values of 0 or below fall back to the default: 0 with default 3 returns 3.
     */
    public int getValue(long offset, int defaultVal)
    {
        FlagEntry ret = getEntry(offset, true);
        if(ret == null)
            return defaultVal;
        return ret.value > 0 ? ret.value : defaultVal;
    }

    /**
     * An uncached entry loses this change, so later reads rely on storage under id 108.
     */
    @Override
    public boolean setValue(long offset, int value, boolean sendRemote) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.value = value;
        }
        return TimedFlagCache.saveValue(108, offset, value, sendRemote);
    }

    @Override
    public boolean setEnabled(long offset, boolean enabled) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.enabled = enabled;
        }

        return TimedFlagCache.saveToggle(107, offset, enabled);
    }


}
