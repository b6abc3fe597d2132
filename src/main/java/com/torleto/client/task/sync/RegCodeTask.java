/*
 * Checks through ClientSession whether an account is registered, with up to three attempts
 * separated by waits of 5 and then 10 seconds, and calls tryStart only after a check succeeds.
 */
package com.torleto.client.task.sync;

import android.os.SystemClock;

import com.torleto.client.api.ClientSession;
import com.torleto.client.task.KeyedTask;

public class RegCodeTask extends KeyedTask
{
	private String account = null;
	
	public RegCodeTask(String account)
	{
		this.account = account;
	}
	
	
	@Override
	public String getTaskKey() 
	{
		// Uses the account's hashCode, so two accounts with equal hashes share a key.
		return "talkRegCode" + account.hashCode();
	}
	
	@Override
	public void doWork() 
	{
		if (!ClientSession.checkRegistered(account))
		{
			SystemClock.sleep(5000);
			if (!ClientSession.checkRegistered(account))
			{
				SystemClock.sleep(10000);
				if (!ClientSession.checkRegistered(account))
				{
					return;
				}
			}
		}
		if (tryStart())
		{
			return;
		}
	}
}
