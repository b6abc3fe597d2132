/*
 * Mutable description of one dialog or menu button, from its code, label texts and priority to
 * display flags, an anchor view and free payload slots. Every convenience constructor chains into
 * the four-argument one, so the defaults are set in one place.
 */
package com.torleto.client.model;

import android.view.View;

import com.torleto.client.tools.appNewTip.AppNewTipType;
import com.torleto.jtycore.R;
import com.torleto.platform.tools.UiUtils;

public class DialogButton
{
	public int code = 0;
	public String title = "";
	public String message = "";
	public String summary = "";
	public int requestCode = 0;
	public int iconRes = 0;
	public int textColor = 0;
	public int priority = 0;
	public boolean checked = false;
	public boolean enabled = true;
	public boolean visible = true;
	//是否关闭对话框
	public boolean dismissOnClick = false;
	// a menu closes on a choice unless the item says otherwise
	public boolean closeOnClick = true;
	public AppNewTipType tipType = AppNewTipType.NONE;
	public View anchorView = null;
	public Class targetClass = null;
	public Object payload = null;
	public Object extra = null;
	public Object tag = null;

	/**
	 * The shorter constructors pass a null summary and a priority of 0 when those are not given.
	 */
	public DialogButton(int code, String message, String summary, int priority)
	{
		this.code = code;
		this.message = message;
		this.summary = summary;
		this.priority = priority;
	}

	/**
	 * Resolves the label from a string resource at construction time, so later locale changes do
	 * not update it.
	 */
	public DialogButton(int code, int messageResId)
	{
		this(code, UiUtils.getString(messageResId));
	}

	public DialogButton(int code, String message)
	{
		this(code, message, null, 0);
	}

	public DialogButton(int code, String message, int priority)
	{
		this(code, message, null, priority);
	}

	public DialogButton(int code, String message, String summary)
	{
		this(code, message, summary, 0);
	}

	/**
	 * Returns this so that it can be chained onto a constructor call.
	 */
	public DialogButton withTitleAndCode(String title, int requestCode)
	{
		this.title = title;
		this.requestCode = requestCode;
		return this;
	}

	/**
	 * Builds a cancel button with a fixed default code; use cancelWithCode when the caller needs
	 * its own code.
	 */
	public static DialogButton cancel()
	{
		return cancelWithCode(-5007);
	}

	/**
	 * The label comes from the dialog_cancel string resource.
	 */
	public static DialogButton cancelWithCode(int requestId)
	{
		return new DialogButton(requestId, UiUtils.getString(R.string.dialog_cancel));
	}
}
