/*
 * Display settings for one text entry: its id, level, texts, gravity, selection, colour states,
 * boldness and bound view. The constructors that take gravity all chain into the six-argument one.
 */
package com.torleto.client.model;

import android.content.res.ColorStateList;
import android.view.View;

public class TextStyle
{
	public int styleId;
	public int level = 0;
	public String label;
	public String text = "";
	public String hint = null;
	public String description = null;
	public int gravity = 0;
	/**
	 * This is a boxed Boolean, so any code that assigns null here must expect unboxing to throw.
	 */
	public Boolean selected = false;
	public boolean enabled = true;
	public ColorStateList normalColor = null;
	public ColorStateList pressedColor = null;
	public ColorStateList disabledColor = null;
	public boolean bold = false;
	public View view;

	public TextStyle()
	{
	}

	/**
	 * This is the only constructor that sets level to 1. The others leave it at 0.
	 */
	public TextStyle(int id, String text, String desc)
	{
		this.styleId = id;
		this.text = text;
		this.description = desc;
		this.level = 1;
	}

	public TextStyle(int styleId, String text, String hint, int gravity, boolean selected, boolean bold)
	{
		this.styleId = styleId;
		this.text = text;
		this.hint = hint;
		this.gravity = gravity;
		this.selected = selected;
		this.bold = bold;
	}

	/**
	 * Passes a null hint and bold as false.
	 */
	public TextStyle(int styleId, String text, int gravity, boolean selected)
	{
		this(styleId, text, null, gravity, selected, false);
	}

	public TextStyle(int styleId, String text, int gravity, boolean selected, boolean bold)
	{
		this(styleId, text, null, gravity, selected, bold);
	}

	public void setView(View view)
	{
		this.view = view;
	}
}
