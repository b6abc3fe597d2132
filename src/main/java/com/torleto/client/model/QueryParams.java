/*
 * Paging and ordering parameters for one query, with a page size of 200 and an offset of 0 by
 * default. The page number starts at 0, and the query, order and id start as null.
 */
package com.torleto.client.model;

public class QueryParams
{
	private String query;
	private String orderBy;
	private int pageNo;
	private int pageSize = 200;
	private int offset = 0;

	public void setQuery(String query)
	{
		this.query = query;
	}
	public String getQuery()
	{
		return query;
	}
	public void setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
	}
	public String getOrderBy()
	{
		return orderBy;
	}
	public void setPageNo(int pageNo)
	{
		this.pageNo = pageNo;
	}
	public int getPageNo()
	{
		return pageNo;
	}
	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}
	public int getPageSize()
	{
		return pageSize;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}

	//广告条目id，合并增量时按它比较
	private String id;

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
}
