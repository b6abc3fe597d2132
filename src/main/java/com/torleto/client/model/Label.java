/*
 * Read-only holder that exposes a single text value through getText.
 */
package com.torleto.client.model;

public class Label
{
	private String m_text;

	public String getText()
	{
		return m_text;
	}
}
