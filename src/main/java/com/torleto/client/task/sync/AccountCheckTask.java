/*
 * Submits one action result through FeedApi after a half-second pause and tries once more after
 * five seconds when the first submission reports failure; tryStart from KeyedTask runs afterwards
 * in every case.
 */
package com.torleto.client.task.sync;

import android.os.SystemClock;

import com.torleto.client.service.FeedApi;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.task.KeyedTask;
import com.torleto.platform.events.EventMessage;

public class AccountCheckTask extends KeyedTask
{
	private ActionResult result = null;

	public AccountCheckTask(ActionResult result)
	{
		this.result = result;
	}

	@Override
	public void doWork()
	{
		SystemClock.sleep(500);
		// The second submission's outcome is not checked, so at most two attempts are made.
		if (!setCallback(result))
		{
			SystemClock.sleep(5000);
			setCallback(result);
		}
		if (tryStart())
		{
			return;
		}
	}
	
	private boolean setCallback(ActionResult result)
	{
		EventMessage eventMessage = FeedApi.submitAction(result);
		if ((boolean)eventMessage.getFirst())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
}
