/*
 * Fetches data in pages through UserApi. After each successful page it moves the offset held in
 * the shared AccountInfo forward. doWork then calls itself again until sentCount passes the page
 * count or three failed attempts have been retried.
 */
package com.torleto.client.task.sync;

import android.os.SystemClock;

import com.torleto.client.service.UserApi;
import com.torleto.client.model.param.AccountInfo;
import com.torleto.client.task.KeyedTask;
import com.torleto.platform.events.EventMessage;

public class BatchSendTask extends KeyedTask 
{
	private AccountInfo param = null;
	
	private int batchCount = 1;
	private int sentCount = 0;
	
	private int batchSize = 99;
	
	private int maxRetries = 3;
	private int retryCount = 0;
	
	public BatchSendTask(AccountInfo param, int total)
	{
		this.param = param;
		
		this.param.setLevel(batchSize + 1);
		// Pages hold batchSize + 1 = 100 items, so a total of 250 gives ceil(250 / 100.0) = 3.
		batchCount = (int)Math.ceil(total / (double)(batchSize + 1));
	}
	
	
	@Override
	public void doWork() 
	{
		if (param == null)
		{
			return;
		}
		
		boolean sent = sendBatch();
		if (sent)
		{
			if (sentCount <= batchCount)
			{
				doWork();
			}
		}
		else
		{
			SystemClock.sleep(500);
			
			// retryCount is never reset, so all pages together get three retries.
			if (retryCount < maxRetries)
			{
				retryCount++;
				doWork();
			}
		}
	}

	
	private boolean sendBatch()
	{
		EventMessage result = UserApi.fetchCoterieDetail(param);
		
		if ((boolean)result.getFirst())
		{
			sentCount++;
			param.setOffset(param.getOffset() + batchSize + 1);
			return true;
		}
		else
		{
			return false;
		}
	}
}
