/*
 * Keeps per-group FlagEntry objects in a lazily created map, loading each from TimedFlagCache on
 * first use. The setters change the cached entry first, then persist through TimedFlagCache.
 * getLevel treats only a positive stored value as set.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class GroupCache implements Setting {

	HashMap<Long, FlagEntry> entries = null;

	public GroupCache() {

	}

	public void clear() {
		if(entries != null) {
			entries.clear();
		}
	}

	public boolean initEntries() {
		if(entries == null) {
			entries = new HashMap<Long, FlagEntry>(10);
			return false;
		}
		return true;
	}

	/**
	 * If the load fails, a fresh FlagEntry is returned without being cached, so the store is read
	 * again next time. With needLoad false, an unknown id gives null.
	 */
	public FlagEntry getEntry(long optionId, boolean needLoad) {
		if(!initEntries() || entries == null || !entries.containsKey(optionId)) {
			if(needLoad) {
				FlagEntry entry = new FlagEntry();
				if(TimedFlagCache.loadSimpleFlags209(entry, String.valueOf(optionId))) {
					entries.put(optionId, entry);
				}
				return entry;
			}

			return null;
		}

		return entries.get(optionId);
	}

	public boolean isEnabled(long groupId) {
		FlagEntry entry = getEntry(groupId, true);
			if(entry == null)
				return false;
		return entry.enabled;
	}

	/**
	 * The stored value wins only when positive: value 0 with level 3 gives 3, while value 5 gives
	 * 5.
	 */
	public int getLevel(long groupId, int level) {
		FlagEntry entry = getEntry(groupId, true);
		if (entry == null) {
			return level;
		}
		if(entry.value > 0) {
			return entry.value;
		}
		return level;
	}

	@Override
	public boolean setValue(long groupId, int value, boolean saveOnly) {
		FlagEntry entry = getEntry(groupId, true);
		if(entry != null) {
			entry.value = value;
		}
		return TimedFlagCache.saveValue(210, groupId, value, saveOnly);
	}

	@Override
	public boolean setEnabled(long groupId, boolean enabled) {
		FlagEntry entry = getEntry(groupId, true);
		if(entry != null) {
			entry.enabled = enabled;
		}
		return TimedFlagCache.saveToggle(209, groupId, enabled);
	}
}
