/*
 * Keeps per-channel ItemSettings in a lazily created map and loads each one from TimedFlagCache on
 * first request. The setters change the cached object, then persist the change through
 * TimedFlagCache under separate value and toggle keys.
 */
package com.torleto.client.cache2;

import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.storage.TimedFlagCache;

import java.util.HashMap;

public class ChannelCache implements Setting {

	HashMap<Long, ItemSettings> entries = null;

	public ChannelCache() {

	}

	public void clear() {
		if(entries != null) {
			entries.clear();
		}
	}

	/**
	 * Returns false only on the call that creates the map, so the first getEntry call always takes
	 * the load path.
	 */
	public boolean initEntries() {
		if(entries == null) {
			entries = new HashMap<Long, ItemSettings>(10);
			return false;
		}
		return true;
	}

	/**
	 * A loaded entry is cached only when loadFlags200 reports success. Otherwise a default
	 * ItemSettings is returned uncached and the next call loads again. With needLoad false, an
	 * unknown channel gives null.
	 */
	public ItemSettings getEntry(long channelId, boolean needLoad) {
		if(!initEntries() || entries == null || !entries.containsKey(channelId)) {
			if(needLoad) {
				ItemSettings flags = new ItemSettings();
				if(TimedFlagCache.loadFlags200(flags, String.valueOf(channelId))) {
					entries.put(channelId, flags);
				}
				return flags;
			}

			return null;
		}

		return entries.get(channelId);
	}

	public boolean isEnabled(long channelId) {
		ItemSettings flags = getEntry(channelId, true);
		if(flags == null)
			return false;
		return flags.active;
	}

	@Override
	public boolean setValue(long channelId, int value, boolean saveOnly) {
		ItemSettings flags = getEntry(channelId, true);
		if(flags != null) {
			flags.count = value;
		}
		return TimedFlagCache.saveValue(202, channelId, value, saveOnly);
	}

	@Override
	public boolean setEnabled(long channelId, boolean enabled) {
		ItemSettings flags = getEntry(channelId, true);
		if(flags != null) {
			flags.active = enabled;
		}
		return TimedFlagCache.saveToggle(201, channelId, enabled);
	}
}
