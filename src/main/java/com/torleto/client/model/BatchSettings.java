/*
 * Plain holder for batch sending settings, with a batch size that defaults to 200.
 */
package com.torleto.client.model;

public class BatchSettings
{
	public String endpoint;
	public boolean enabled;
	public String tag;
	public int delayMs;
	public int batchSize = 200;
}
