/*
 * Carries a push message's status, user, time span, command and type. parseJson fills only the
 * command and type; userId must be set separately before sendPrivateReadNotice can do anything.
 * That method updates the stored message text through MessageDao and, only on success, broadcasts
 * an Intent on the EventBus.
 */
package com.torleto.client.model;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.storage.MessageDao;
import com.torleto.jtycore.R;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class PushMessage
{
	private int status;
	private String userId;
	private long startTime;
	private long endTime;
	private String command;
	private int type;

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * A null body leaves the fields unchanged. A missing type gives -1.
	 */
	public void parseJson(JSONObject jsonBody)
	{
		if (jsonBody != null)
		{
			command = JsonUtils.getString(jsonBody, "cmd");
			type = JsonUtils.getIntegerOr(jsonBody, "type", -1);
		}
	}

	public boolean isUserIdEmpty()
	{
		return StringUtils.isEmptySafe(userId);
	}

	/**
	 * Returns true only when userId is non-empty and MessageDao reports an update. In that case
	 * the posted Intent carries the user id, the localized private-read text and a fixed numeric
	 * extra.
	 */
	public boolean sendPrivateReadNotice()
	{
		if (!StringUtils.isEmptySafe(userId))
		{
			if (MessageDao.updateTextByPrivateRead(userId))
			{
				Intent intent = new Intent();
				intent.putExtra("id", userId);
				intent.putExtra("content", UiUtils.getString(R.string.chat_private_read_msg));
				intent.putExtra("nofince", 185);
				EventBus.getDefault().postTo(179, intent);
				return true;
			}
		}
		return false;
	}
}
