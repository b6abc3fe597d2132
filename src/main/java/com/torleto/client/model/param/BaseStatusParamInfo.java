/*
 * Status parameters for a customer: id, follow selection, count and vote choice, plus category and
 * tag strings that subclasses fill.
 */
package com.torleto.client.model.param;

/**
 * 圈子---客户基本信息
 * */
public class BaseStatusParamInfo
{
	public String category;
	public String tag;
	//最终状态 1：正常  2：锁定
	public int status = -1;
	
	public void setId(long userId) {
		this.id = userId;
	}
	public long getId() {
		return id;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public boolean getSelected() {
		return selected;
	}
	// long 客户id
	public long id;
	//是否设置关注
	public boolean selected;
	//朋友圈行为数(关注占位)
	public int count;
	/**
	 * category and tag have no setters here; category stays null until a subclass marks it.
	 */
	public String getCategory() {
		return category;
	}
	public String getTag() {
		return tag;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getCount() {
		return count;
	}

	//投票类型 1:圈子 2:动态
	public int voteType;
	//投票选项
	public int index;

	public int getIndex() {
		return index;
	}
}
