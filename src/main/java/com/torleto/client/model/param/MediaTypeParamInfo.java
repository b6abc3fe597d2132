/*
 * Sets the inherited avatar field to a media kind: photo, video or sound.
 */
package com.torleto.client.model.param;

/**
 * 圈子--白名单客户封装
 * */
public class MediaTypeParamInfo extends BaseParamInfo
{
	public void setPhotoKind() {
		avatar = "photo";
	}
	public void setVideoKind() {
		avatar = "video";
	}
	
	public void setSoundKind() {
		avatar = "sound";
	}
}
