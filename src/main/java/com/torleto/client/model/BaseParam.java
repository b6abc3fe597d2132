/*
 * Plain holder for a parameter with a kind that defaults to 0, a name and a hint.
 */
package com.torleto.client.model;

public class BaseParam
{
	public int kind = 0;
	public String name;
	public String hint;
}
