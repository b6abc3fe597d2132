/*
 * Wraps a list of tag strings and serializes it as a JSON array.
 */
package com.torleto.client.model;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class TagList
{
	private List<String> items = new ArrayList<>();

	/**
	 * Returns the live list, not a copy, so changes made by the caller affect this object.
	 */
	public List<String> getItems()
	{
		return items;
	}

	/**
	 * Treats a null list the same as an empty one and returns 0.
	 */
	public int count()
	{
		if (items != null && items.size() > 0)
		{
			return items.size();
		}
		return 0;
	}

	/**
	 * Accepts null, which count, first and toString all tolerate.
	 */
	public void setItems(List<String> labels)
	{
		this.items = labels;
	}

	public String first()
	{
		if (count() > 0)
			return items.get(0);
		return null;
	}

	/**
	 * Gives "[]" for a null or empty list, and otherwise something like ["a","b"].
	 */
	@Override
	public String toString()
	{
		if (count() <= 0)
		{
			return "[]";
		}
		else
		{
			JSONArray array = new JSONArray(items.size());
			for(String item : items)
			{
				array.add(item);
			}
			return array.toJSONString();
		}
	}
}
