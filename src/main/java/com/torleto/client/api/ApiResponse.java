/*
 * Reads the reply envelope out of the JSON that the inherited getJson returns: a numeric "code", a
 * "msg" text, a "result" object and a "sysAt" server clock. isSuccess and getLink also write the
 * server clock into shared PlatformContext fields, so checking success has a side effect.
 */
package com.torleto.client.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.RemoteResource;
import com.torleto.platform.libs.JsonUtils;

public class ApiResponse extends RemoteResource {

	/**
	 * Gives -1 both when no JSON was parsed and when "code" is absent.
	 */
	public int getCode() {
		JSONObject json = getJson();
		if(null != json) {
			return JsonUtils.getIntegerOr(json, "code", -1);
		} else {
			return -1;
		}
	}

	public boolean isSuccess() {
		syncServerTime();

		int code = getCode();
		return code == 200;
	}

	public boolean isRelogin() {
		int code = getCode();
		return code == 52;
	}

	public String getErrorMessage() {
		JSONObject json = getJson();
		if(null != json) {
			return JsonUtils.getStringOr(json, "msg", "");
		} else {
			return "";
		}
	}

	public JSONObject getResult() {
		return JsonUtils.getJsonObject(getJson(), "result");
	}

	/**
	 * Only a failed reply yields a link, and an empty "link" string comes back as null.
	 */
	public String getLink() {
		if (!isSuccess()) {
			JSONObject result = getResult();
			if (null != result) {
				String link = JsonUtils.getStringOr(result, "link", null);
				if (TextUtils.isEmpty(link)) {
					return null;
				}
				return link;
			}
		}
		return null;
	}

	/**
	 * Folds several server codes into small values, e.g. 100049 becomes 3. Other codes pass
	 * through unchanged, and missing JSON gives -1.
	 */
	public int getNormalizedCode() {
		JSONObject json = getJson();
		if(null != json) {
			int code = JsonUtils.getIntegerOr(json, "code", -1);
			switch (code) {
				case 100035:
					return 0;
				case 100036:
					return 2;
				case 100047:
				case 100048:
				case 100049:
				case 100050:
				case 100051:
					return 3;
				default:
					return code;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Stores "sysAt" (0 when absent) as PlatformContext.startTimeMillis and its difference from
	 * the local clock in whole seconds, e.g. 5000 minus 1200 gives 3800. Without JSON it returns 0
	 * and touches no shared state.
	 */
	public long syncServerTime() {
		JSONObject json = getJson();
		if(null != json) {
			long utcMillis = JsonUtils.getLongOr(json, "sysAt", 0L);

			PlatformContext.startTimeMillis = utcMillis;
			long localUtcTimeSecond = System.currentTimeMillis() / 1000;
			if(null != PlatformContext.onlineDuration) {
				PlatformContext.onlineDuration.switchSession(utcMillis, localUtcTimeSecond);
			}

			PlatformContext.lastUpdateMillis = (utcMillis - localUtcTimeSecond);
			return utcMillis;
		}

		return 0;
	}
}
