/*
 * Throttles a share prompt. markShown records the time, advanceInterval lengthens the cool-down,
 * and isDue checks whether that many days have passed. The state round-trips as JSON through
 * toString and fromJson.
 */
package com.torleto.client.model.Share;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class ShareReminder
{
	private long lastShowTime;
	//冷却间隔(天)
	private int intervalDay;

	//记录时间投戳
	public void markShown()
	{
		lastShowTime = System.currentTimeMillis();
	}
	//将冷却时间延长
	public void advanceInterval()
	{
		if(intervalDay == 0)
			intervalDay = 1;
		else if(intervalDay == 1)
			intervalDay = 3;
		else
			intervalDay = (int)(3 + Math.random() * 2);
	}

	public boolean hasBeenShown()
	{
		return lastShowTime != 0;
	}

	/**
	 * With intervalDay 3, the threshold is 259,200,000 ms. With lastShowTime still 0, the prompt
	 * is due almost at once.
	 */
	public boolean isDue()
	{
		return System.currentTimeMillis() - lastShowTime > intervalDay * 24 * 60 * 60 * 1000;
	}

	@Override
	public String toString()
	{
		JSONObject jsonItem = new JSONObject();
		jsonItem.put("lastShowTime", lastShowTime);
		jsonItem.put("intervalDay", intervalDay);
		return jsonItem.toString();
	}

	/**
	 * Empty or unparsable input leaves both fields unchanged. Missing keys give lastShowTime 0 and
	 * intervalDay 1.
	 */
	public void fromJson(String json){
		if(!TextUtils.isEmpty(json))
		{
			JSONObject jsonItem = JsonUtils.parseJsonObject(json);
			if (jsonItem != null)
			{
				lastShowTime = JsonUtils.getLongOr(jsonItem, "lastShowTime", 0L);
				intervalDay = JsonUtils.getIntegerOr(jsonItem, "intervalDay", 1);
			}
		}
	}
}
