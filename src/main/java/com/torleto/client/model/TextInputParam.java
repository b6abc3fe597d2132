/*
 * Text input row built on SessionParam, adding a value, a required flag and a disabled flag.
 */
package com.torleto.client.model;

import com.torleto.client.model.param.SessionParam;
import com.torleto.platform.libs.StringUtils;

public class TextInputParam extends SessionParam
{
	public String value;
	//本行是否必须填写; for an image, whether it is a cover
	public boolean required = false;

	public void useTextType()
	{
		mediaType = "text";
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * True only when the value is non-empty and the row is not disabled, so a disabled row with
	 * text still reports no token.
	 */
	@Override
	public boolean hasToken()
	{
		return !StringUtils.isEmptySafe(getText()) && !isDisabled();
	}

	//本行是否不可编辑
	public boolean disabled = false;

	public String getText()
	{
		return value;
	}

	public boolean isDisabled()
	{
		return disabled;
	}
}
