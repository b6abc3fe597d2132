/*
 * Carries the state of a choice dialog on top of SessionParam. This covers texts, level, time,
 * type, count, extra and result JSON, and a list of options. toJsonString turns the options into a
 * JSON array string; the other members are plain accessors.
 */
package com.torleto.client.model.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.platform.tools.AppLogs;

import java.util.List;

public class ChoiceParam extends SessionParam {
	
	public int level;
	public long time;
	public String text;
	public String title;
	public JSON extra;
	public JSON result;
	
	public List<ListEntry> options;
	
	public SearchPoi selected = null;
	public int type;
	public int count;
	public String hint;
	
	public int getLevel() {
		return level;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getTitle() {
		return title;
	}

	public JSON getExtra() {
		return extra;
	}

	public void setExtra(JSON extra) {
		this.extra = extra;
	}

	public JSON getResult() {
		return result;
	}

	public void setResult(JSON result) {
		this.result = result;
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Builds one object per option, storing its label under text and its index under count. A null
	 * or empty list yields the empty array "[]". An option whose put throws is logged and left
	 * out, while the remaining options are still added.
	 */
	public String toJsonString() {
		JSONArray array = new JSONArray();
		if (options != null && options.size() > 0) {
			for (ListEntry opt : options) {
				try {
					JSONObject js = new JSONObject();
					js.put("text", opt.label);
					js.put("count", opt.index);
					array.add(js);
				} catch (JSONException e) {
					AppLogs.logException(e);
				}
			}
		}
		return array.toJSONString();
	}
	
	/**
	 * True only when type is exactly 1.
	 */
	public boolean isTypeOne() {
		return type == 1 ? true : false;
	}

	//生日
	public String birthday;

	//转载的链接
	public String convertUrl;
	public String getConvertUrl() {
		return convertUrl;
	}
}
