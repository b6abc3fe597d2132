/*
 * Plain option row for a list, holding a code, an icon, a main text and a secondary text.
 */
package com.torleto.client.model;

import com.torleto.platform.tools.UiUtils;

public class ListOption
{
	public int code;
	public int iconRes = 0;
	public String text = "";
	public String subText = null;
	public int position = 0;
	public int flags = 0;

	public ListOption(){}

	/**
	 * Resolves msgId to a string before delegating, so the text is fixed at construction.
	 */
	public ListOption(int code, int msgId, String hint)
	{
		this(code, UiUtils.getString(msgId), hint);
	}

	/**
	 * The hint argument is stored as subText.
	 */
	public ListOption(int code, String text, String hint)
	{
		this.code = code;
		this.text = text;
		subText = hint;
	}
}
