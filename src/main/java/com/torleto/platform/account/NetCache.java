/*
 * Stores and reads a Last-Modified value per URL in a fixed preference store, keyed by the MD5 hex
 * of the URL's path and query, so the host is not part of the key.
 */
package com.torleto.platform.account;

import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.PreferenceUtils;

import java.net.URL;

public class NetCache extends PreferenceUtils {
	/**
	 * Saves last_modified for the URL and returns the save result; a null URL saves nothing and
	 * returns false.
	 */
	public static boolean hasCachedUrl(URL url, String last_modified) {
		if (url == null) {
			return false;
		}

		return putCachedValue(HashUtils.md5Hex(url.getFile()), last_modified);
	}

	public static String getCachedUrl(URL url) {
		if (url == null) {
			return null;
		}

		return getCachedValue(HashUtils.md5Hex(url.getFile()), null);
	}

	public static String getCachedValue(String key, String defaultValue) {
		return getString(getCacheName(), key, defaultValue);
	}

	public static boolean putCachedValue(String key, String value) {
		return saveString(getCacheName(), key, value);
	}

	public static String getCacheName() {
		return "lula_ads_net_cache";
	}
}
