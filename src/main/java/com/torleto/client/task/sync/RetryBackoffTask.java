/*
 * Polls ConfigService settings until the first result element reports true, waiting longer before
 * each retry and stopping after three retries.
 */
package com.torleto.client.task.sync;

import android.os.SystemClock;

import com.torleto.client.service.ConfigService;
import com.torleto.client.task.KeyedTask;

public class RetryBackoffTask extends KeyedTask
{
	private int failCount = 0;
	private int maxRetries = 3;
	
	private int retryCount = 0;
	private int retryStep = 1;

	@Override
	public void doWork() 
	{
		if (isReady())
		{
			return;
		}
		
		// The wait grows with the square of retryCount: 1, 2, 5 and 10 seconds for counts 0 to 3.
		SystemClock.sleep(1000 + retryCount * retryCount * 1000);
		
		if (retryCount < maxRetries)
		{
			this.retryCount++;
			doWork();
		}
	}

	private boolean isReady()
	{
		boolean network = (boolean)ConfigService.loadSettings(false).getFirst();
		if (network)
		{
			return true;
		}
		
		failCount++;
		
		return false;
	}
}
