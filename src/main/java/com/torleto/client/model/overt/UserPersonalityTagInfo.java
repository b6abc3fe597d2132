package com.torleto.client.model.overt;

/**
 * 个性标签类
 */
public class UserPersonalityTagInfo
{
	
	//标签id
	public long m_id;
	
	//父id
	public long m_pid;
	
	//标签名称
	public String m_name = "";
	
	//图标地址
	public String m_icoUrl;
	
	//重新选择 1 不重新选择  2重新选择
	public int m_reSort;
	
	//是否推荐（标签是否改变 条件）0 推荐  1不推荐
	public int m_recomm;
}
