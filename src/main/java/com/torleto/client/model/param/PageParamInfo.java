/*
 * Shared paging parameters for list queries. They cover position (page, offset, limit, lastId,
 * cursor), filters (mediaType, type, sex, id, joinId), ordering held in action, and the cache key
 * and load mode. Subclasses add fields and fixed action or mediaType values.
 */
package com.torleto.client.model.param;

/**
 * 获取共用的分页参数
 */
public class PageParamInfo{
	//设置偏移
	public void setOffset(long offset) {
		this.offset = offset;
	}

	public String mediaType;
	public String getMediaType() {
		return mediaType;
	}

	//最后一个id
	public long lastId;
	
	public String action;
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}

	//偏移量
	public long offset = 0;
	public long limit = 0;
	
	public long getOffset() {
		return offset;
	}
	
	public long getLimit() {
		return limit;
	}
	
	// int 页数
	public int page;
	
	public int getPage() {
		return page;
	}
	public long getLastId()
	{
		return lastId;
	}

	//排序类型
	public int sort;
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	
	//版本参数
	public int version;
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	
	//总条数
	public int total;
	
	//最新排序的行为排序
	public boolean isSortNew() {
		// This check and the other sort checks call equals on action, so they throw
		// NullPointerException while action is null; set it first.
		return action.equals("new");
	}
	
	//热度排序的行为排序
	public boolean isSortHot() {
		return action.equals("hot");
	}
	
	//关注排序的行为排序
	public boolean isSortFollow() {
		return action.equals("follow");
	}
	
	//用户排序的行为排序
	public boolean isSortUser() {
		return action.equals("user");
	}
	
	//是否为首页
	public boolean isFirstPage(){
		// Both conditions must hold: page 0 with lastId 0 is the first page, but page 0 with
		// lastId 57 is not.
		return getPage() == 0&&getLastId() <= 0;
	}

	//切换到 comm查询
	public void setCommType() {
		mediaType = "comm";
	}

	//切换到视频查询
	public void setVideoType() {
		mediaType = "video";
	}

	//查询对象id(圈子、话题、用户、文章等)
	public long id;
	public long getId() {
		return id;
	}

	//加入的话题列表的加入者
	public long joinId;
	public long getJoinId() {
		return joinId;
	}

	//列表类型
	public String type;
	public String getType() {
		return type;
	}

	//分类用户列表的性别
	public int sex;

	//下一页游标(上一页返回的 hashToken)
	public String cursor;

	//列表缓存键，为空时不缓存
	public long cacheKey;
	public long getCacheKey() {
		return cacheKey;
	}
	public boolean isCacheEnabled() {
		// Any key of zero or below turns caching off, so the default 0 means no caching.
		return cacheKey > 0;
	}

	//页面的加载方式：-1 重新加载，0 插入到前面，1 追加到后面
	public int loadType;
	public int getLoadType() {
		return loadType;
	}
	public void setLoadType(int loadType) {
		this.loadType = loadType;
	}
}
