/*
 * Groups batch settings, a change set and a retry policy, each null until set.
 */
package com.torleto.client.model;

public class SyncPayload
{
	public BatchSettings settings = null;
	public ChangeSet changes = null;
	public RetryPolicy retry = null;
}
