/*
 * Each mark method overwrites the inherited category with a fixed push or content type.
 */
package com.torleto.client.model.param;

/**
 * 圈子- notice.看过我
 * */
public class PushTypeParamInfo extends BaseStatusParamInfo
{
	
	public void markPaperFinePush() {
		category = "PaperFinePush";
	}
	
	public void markCotericePaper() {
		category = "CotericePaper";
	}
	
	public void markUserDynamic() {
		category = "UserDynamic";
	}
}
