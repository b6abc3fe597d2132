package com.torleto.client.model.overt;

/**
 * 话术
 */
public class TheSongInfo
{
	/**
	 * 状态
	 */
	public boolean m_status = true;

	/**
	 * 图片地址
	 */
	public String m_icoPath = "";

	/**
	 * 内容
	 */
	public String m_name = "";
	
}
