/*
 * Keeps per-user FlagEntry objects in a lazily created map, loading each from TimedFlagCache on
 * first use. The setters update the cached entry, then persist it under separate value and toggle
 * keys. getLevel falls back to the caller's level unless a positive value is stored.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class PlayerCache implements Setting {

	HashMap<Long, FlagEntry> entries = null;

	public PlayerCache() {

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
	 * If loadSimpleFlags203 fails, the new FlagEntry is returned uncached, so later calls read the
	 * store again. With needLoad false, an unknown user gives null.
	 */
	public FlagEntry getEntry(long optionId, boolean needLoad) {
		if(!initEntries() || entries == null || !entries.containsKey(optionId)) {
			if(needLoad) {
				FlagEntry entry = new FlagEntry();
				if(TimedFlagCache.loadSimpleFlags203(entry, String.valueOf(optionId))) {
					entries.put(optionId, entry);
				}
				return entry;
			}

			return null;
		}

		return entries.get(optionId);
	}

	public boolean isEnabled(long userId) {
		FlagEntry entry = getEntry(userId, true);
			if(entry == null)
				return false;
		return entry.enabled;
	}

	/**
	 * Returns the stored value only when positive: value 0 with level 2 gives 2, while value 4
	 * gives 4.
	 */
	public int getLevel(long userId, int level) {
		FlagEntry entry = getEntry(userId, true);
		if (entry == null) {
			return level;
		}
		if(entry.value > 0) {
			return entry.value;
		}
		return level;
	}

	@Override
	public boolean setValue(long userId, int value, boolean saveOnly) {
		FlagEntry entry = getEntry(userId, true);
		if(entry != null) {
			entry.value = value;
		}
		return TimedFlagCache.saveValue(206, userId, value, saveOnly);
	}

	@Override
	public boolean setEnabled(long userId, boolean enabled) {
		FlagEntry entry = getEntry(userId, true);
		if(entry != null) {
			entry.enabled = enabled;
		}
		return TimedFlagCache.saveToggle(205, userId, enabled);
	}
}
