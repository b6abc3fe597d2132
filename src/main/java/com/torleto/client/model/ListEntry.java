/*
 * Plain holder for one list row with an index, a label and a nesting level.
 */
package com.torleto.client.model;

public class ListEntry
{
	public int index;
	public String label;
	public int level = 0;
}
