/*
 * Labelled, selectable time span, with -1 marking an unset start and end.
 */
package com.torleto.client.model;

public class TimeRange
{
	public String label;
	public long startTime = -1;
	public long endTime = -1;
	public boolean selected = false;
}
