/*
 * Album query parameters: the setters fix source to "album" and type to one of photo, video or
 * sound, and the last call wins.
 */
package com.torleto.client.model.param;

/**
 * 相册的部分参数
 */
public class AlbumParamInfo extends ContentTypeParam {
	
	public void setAlbumSource() {
		source = "album";
	}
	
	public void setPhotoType() {
		type = "photo";
	}
	public void setVideoType() {
		type = "video";
	}
	
	public void setSoundType() {
		type = "sound";
	}

	//来源
	public String source;
	//媒体类型 photo/video/sound
	public String type;
}
