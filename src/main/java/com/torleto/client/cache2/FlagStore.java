/*
 * Caches a FlagEntry per long key. An entry is loaded through TimedFlagCache.loadSimpleFlags307 on
 * the key's first use and served from the map once that load succeeds. Setters change the entry
 * and then persist under id 308 for the value and id 307 for the enabled state, returning the
 * storage result. The class does no locking of its own.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class FlagStore  implements Setting {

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
     * The map is checked only when it already existed. An entry loaded with load true is cached
     * only if loadSimpleFlags307 returns true. A failed load gives back an uncached FlagEntry with
     * value 0 and enabled false.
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
            if(TimedFlagCache.loadSimpleFlags307(ret, String.valueOf(offset)))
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
     * A value of 0 or less falls back to the default, so 0 with default 4 returns 4.
     */
    public int getValue(long offset, int defaultVal)
    {
        FlagEntry ret = getEntry(offset, true);
        if(ret == null)
            return defaultVal;
        return ret.value > 0 ? ret.value : defaultVal;
    }

    /**
     * If the load did not succeed, the new value lives only on a throwaway entry. The persisted
     * value under id 308 is what later reads see.
     */
    @Override
    public boolean setValue(long offset, int value, boolean sendRemote) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.value = value;
        }
        return TimedFlagCache.saveValue(308, offset, value, sendRemote);
    }

    @Override
    public boolean setEnabled(long offset, boolean enabled) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.enabled = enabled;
        }

        return TimedFlagCache.saveToggle(307, offset, enabled);
    }


}
