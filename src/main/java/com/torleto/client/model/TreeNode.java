/*
 * Tree node with parent links, flags, visibility, an expanded state, child nodes and a callback.
 * The public constructors route through initialize, which also clears the listener and data.
 */
package com.torleto.client.model;

import com.torleto.platform.events.EventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/**
 * 树形结构节点封装类
 */
public class TreeNode
{
	public int id = -1;          //本节点ID
	public int parentId = -1;    //父节点ID
	public int level = -1;       //层级
	public String title = "";          //标题说明
	public int flags = 0;              //标志位
	public Object data = null;         //用户数据
	public Object extra;
	public Object tag;
	public boolean visible = true;     //是否可见
	public boolean expanded = true;
	/**
	 * Null until it is assigned, so code that walks the tree must check for null before iterating.
	 */
	public List<TreeNode> children = null;
	public EventCallback listener = null;

	public TreeNode()
	{

	}

	/**
	 * Resolves titleId to a string at construction time.
	 */
	public TreeNode(int id, int titleId, int flags)
	{
		this(id, UiUtils.getString(titleId), flags);
	}

	public TreeNode(int id, String title, int flags)
	{
		initialize(id, title, flags, null, null);
	}

	private void initialize(int id, String title, int flags, EventCallback cb, Object data)
	{
		this.id = id;
		this.title = title;
		this.flags = flags;
		this.listener = cb;
		this.data = data;
	}
}
