/*
 * Request data for opening a detail page: source, target page key, visibility and the shared
 * object id.
 */
package com.torleto.client.model.param;

/**
 * json 请求类
 * 
 */
public class DetailPageInfo {
	//来源
	private String source;
	//页面跳转
	private String page;
	//是否显示
	private boolean visible;
	
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getPage() {
		return page;
	}
	/**
	 * Each goto method overwrites page with a fixed page key, so only the last call takes effect;
	 * page stays null until one of them runs.
	 */
	public void gotoPaperDetail() {
		page = "ui_coteric_paper_detail";
	}
	public void gotoDynamicDetail() {
		page = "ui_user_dynamic_detail";
	}
	public void gotoAlbumPhoto() {
		page = "ui_user_album_photo";
	}
	public void gotoUserDetail() {
		page = "ui_user_detail";
	}

	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	//分享的对象id
	private long dataId;

	public long getDataId() {
		return dataId;
	}

	public void setDataId(long dataId) {
		this.dataId = dataId;
	}
}
