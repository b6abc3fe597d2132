/*
 * Fetches a user's profile through UserApi and calls tryStart. The key is the user id, so requests
 * for one user share a key.
 */
package com.torleto.client.task.sync;

import com.torleto.client.service.UserApi;
import com.torleto.client.task.KeyedTask;
import com.torleto.platform.events.EventMessage;

public class UserInfoTask extends KeyedTask
{
	public long userId = 0;
	
	public UserInfoTask(long userId)
	{
		this.userId = userId;
	}
	
	@Override
	public String getTaskKey() 
	{
		return "userinfo_" + this.userId;
	}

	@Override
	public void doWork()
	{
		EventMessage eventMessage = UserApi.fetchUserInfo(userId, false);
		if (tryStart())
		{
			return;
		}
		
		boolean suc = (boolean)eventMessage.getFirst();
	}
}
