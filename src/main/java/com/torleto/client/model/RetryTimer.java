/*
 * Tracks failures, a count, a limit and the time of the last attempt.
 */
package com.torleto.client.model;

public class RetryTimer
{
	public boolean enabled = true;
	public int failures;
	public int count;
	/**
	 * Starts at the creation time, while reset sets it to 0, so after a reset the last time reads
	 * as the epoch until refreshTime is called.
	 */
	public long lastTime = System.currentTimeMillis();
	public int limit;

	public void refreshTime()
	{
		lastTime = System.currentTimeMillis();
	}

	public void reset()
	{
		enabled = true;
		failures = 0;
		count = 0;
		lastTime = 0;
		limit = 0;
	}
}
