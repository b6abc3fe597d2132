/*
 * Plain holder for retry settings, with up to 3 retries by default.
 */
package com.torleto.client.model;

public class RetryPolicy
{
	public String endpoint;
	public boolean enabled;
	public String tag;
	public int delayMs;
	public int maxRetries = 3;
}
