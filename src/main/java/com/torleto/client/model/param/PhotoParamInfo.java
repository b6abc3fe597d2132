/*
 * Post paging parameters that add fixed mediaType values for photo and sound, and fixed action
 * values for praise, gift and gratuity.
 */
package com.torleto.client.model.param;

/**
 * 帖子的的部分参数
 */
public class PhotoParamInfo extends PageParamInfo {
	
	public void setPhotoType() {
		mediaType = "photo";
	}
	/**
	 * Sets the same "video" value as the parent method.
	 */
	@Override
	public void setVideoType() {
		mediaType = "video";
	}
	
	public void setSoundType() {
		mediaType = "sound";
	}

	//点赞
	public void setPraiseAction() {
		action = "praise";
	}
	
	//送礼
	public void setGiftAction(){
		action = "gift";
	}
	
	//打赏
	public void setGratuityAction() {
		action = "gratuity";
	}
}
