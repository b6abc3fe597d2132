/*
 * Promotion entry with an id, title texts and title colors held as lists, a description, a link,
 * action text and an image address.
 */
package com.torleto.client.model.overt;

import java.util.ArrayList;

public class PromotionsInfo
{
	//id
	public long m_id = 0;
	
	//标题
	public ArrayList<String> m_titleName = null;
	//标题颜色
	public ArrayList<String> m_titleNameColor = null;
	//活动简介
	public String m_describe = null;
	//活动链接
	public String m_links = null;
	//操作说明
	public String m_actionName = null;
	//图片地址
	public String m_imageUrl = null;
	
}
