/*
 * Caches a FlagEntry per long key. An entry is loaded through TimedFlagCache.loadSimpleFlags203 on
 * the key's first access and kept in the map only when that load succeeds. setValue persists under
 * id 204 and setEnabled under id 203, each after changing the entry in memory. Both setters return
 * what storage reports. The class has no locking of its own.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class ModeStore  implements Setting {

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
     * A cached entry is returned directly. Otherwise, with load true, a new FlagEntry is loaded
     * and cached only on success, so a failed load yields defaults that are rebuilt on every call.
     * With load false and a missing key, the result is null.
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
            if(TimedFlagCache.loadSimpleFlags203(ret, String.valueOf(offset)))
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
     * Values of 0 or less are treated as unset, so 0 with default 6 returns 6, and 9 returns 9.
     */
    public int getValue(long offset, int defaultVal)
    {
        FlagEntry ret = getEntry(offset, true);
        if(ret == null)
            return defaultVal;
        return ret.value > 0 ? ret.value : defaultVal;
    }

    /**
     * If the entry was not cached, the in-memory change is discarded, and later reads depend on
     * what storage holds under id 204.
     */
    @Override
    public boolean setValue(long offset, int value, boolean sendRemote) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.value = value;
        }
        return TimedFlagCache.saveValue(204, offset, value, sendRemote);
    }

    @Override
    public boolean setEnabled(long offset, boolean enabled) {
        FlagEntry ret = getEntry(offset, true);
        if(ret != null)
        {
            ret.enabled = enabled;
        }

        return TimedFlagCache.saveToggle(203, offset, enabled);
    }


}
