package com.torleto.client.model.overt;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共标签类
 */
public class UserPublicTagInfo
{
	//id
	public long m_id;
	
	//标签名称
	public String m_name;
	
	//标签集合
	public List<UserPersonalityTagInfo> m_list =  new ArrayList<UserPersonalityTagInfo>();

}
