/*
 * Abstract holder for a remote resource's URL, local path, timeout and JSON text. updateCache
 * delegates to NetCache and passes an empty local path when forced. getJson parses the text
 * lazily.
 */
package com.torleto.platform.account;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

import java.net.URL;

public abstract class RemoteResource {

	public Boolean enabled = false;
	public String localPath = null;
	public URL url = null;
	public int timeout = 500;
	public String prefix = "";
	public String jsonText = "";
	public String source = "";
	private com.alibaba.fastjson.JSONObject json = null;
	public String remark = null;

	public void updateCache(boolean forceFlush) {
		if (forceFlush) {
			NetCache.hasCachedUrl(url, "");
		} else {
			NetCache.hasCachedUrl(url, localPath);
		}
	}

	public JSONObject getJson() {
		// Parsing happens only once, so later changes to jsonText are ignored. A null enabled
		// throws on unboxing.
		if (json == null && enabled && !"".equals(jsonText) && jsonText != null) {
			json = JsonUtils.parseJsonObject(jsonText);
		}
		return json;
	}
}
