/*
 * Wraps an AttributeSet and reads attributes from the Android namespace by name. With no set,
 * every read finds nothing, and integer reads fall back to the caller's default.
 */
package com.torleto.platform.libs;

import android.content.Context;
import android.util.AttributeSet;

public class AndroidAttributes {
	private Context context;
	private AttributeSet attributes;
	
	public AndroidAttributes(Context context, AttributeSet attributes) {
		this.context = context;
		this.attributes = attributes;
	}
	
	public String getAttribute(String name) {
		if(attributes==null) {
			return null;
		}
		return attributes.getAttributeValue("http://schemas.android.com/apk/res/android", name);
	}
	
	/**
	 * A missing attribute reaches StringUtils.parseIntegerOr as null, together with the default.
	 */
	public Integer getIntAttribute(String name,int defaultValue) {
		String attrStr = getAttribute(name);
		return StringUtils.parseIntegerOr(attrStr, defaultValue);
	}
}
