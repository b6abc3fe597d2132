package com.torleto.client.model.overt;

/**
 * Single-title tip; all text fields stay null until assigned.
 */
public class SystemTipInfo
{
	//id
	public long m_id = 0;
	
	//标题
	public String m_title = null;
	
	//活动简介
	public String m_describe = null;
	//活动链接
	public String m_links = null;
	//操作说明
	public String m_actionName = null;
}
