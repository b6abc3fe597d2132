/*
 * Paging state for a content list, plus a type string tested against fixed values.
 */
package com.torleto.client.model.page;

public class ContentFilter
{
	public String type;
	public String label;
	public int page = 0;
	//页面大小
	public int pageSize = 1;
	//是否还有更多数据
	public boolean hasMore = false;
	//是否在刷新界面
	public boolean refreshing = false;
	
	//是否为全部
	public boolean isAll() {
		// Comparing from the literal side makes this check and the ones below return false, rather
		// than throw, when type is null.
		return "all".equals(type);
	}

	//是否为精华
	public boolean isExcellent() {
		return "excellent".equals(type);
	}
	
	//是否为视频
	public boolean isVideo() {
		return "video".equals(type);
	}

	//是否为语音
	public boolean isVoice() {
		return "voice".equals(type);
	}
}
