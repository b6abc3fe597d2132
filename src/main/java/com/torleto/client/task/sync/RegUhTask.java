/*
 * Runs a registration check on an IntParamInfo after half a second and repeats it once five
 * seconds later if it fails. tryStart is called whatever the second check returns.
 */
package com.torleto.client.task.sync;

import android.os.SystemClock;

import com.torleto.client.api.ClientSession;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.task.KeyedTask;

public class RegUhTask extends KeyedTask
{
	private IntParamInfo info = null;
	
	public RegUhTask(IntParamInfo info)
	{
		this.info = info;
	}
	
	
	@Override
	public String getTaskKey() 
	{
		// The key depends on the info object's hashCode.
		return "talkRegUH" + info.hashCode();
	}
	
	@Override
	public void doWork() 
	{
		SystemClock.sleep(500);
		if (!ClientSession.checkRegistered(info))
		{
			SystemClock.sleep(5000);
			ClientSession.checkRegistered(info);
		}
		if (tryStart())
		{
			return;
		}
	}
}
