/*
 * Holds the major, minor and patch numbers, each starting at 0. It offers no comparison or
 * parsing.
 */
package com.torleto.client.model;

public class Version
{
	private int major;
	private int minor;
	private int patch;

	public int getMajor()
	{
		return major;
	}
	public void setMajor(int major)
	{
		this.major = major;
	}
	public int getMinor()
	{
		return minor;
	}
	public void setMinor(int minor)
	{
		this.minor = minor;
	}
	public int getPatch()
	{
		return patch;
	}
	public void setPatch(int patch)
	{
		this.patch = patch;
	}
}
