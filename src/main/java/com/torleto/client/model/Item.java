/*
 * Selectable list item with a label, a tag, a checked flag and a position.
 */
package com.torleto.client.model;

public class Item
{
	public String label = "";
	public Object tag = null;
	public boolean checked = false;
	public int position = -1;
	private int cachedHash = -1;

	public Item()
	{
	}

	public Item(String libel)
	{
		this.label = libel;
	}

	/**
	 * Returns cachedHash when it is 0 or more; at its initial value of -1 it uses Object's
	 * identity hash.
	 */
	@Override
	public int hashCode()
	{
		if (cachedHash > -1)
			return cachedHash;
		return super.hashCode();
	}
}
