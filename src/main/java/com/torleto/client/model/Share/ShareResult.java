/*
 * Plain holder for the outcome of a share attempt.
 */
package com.torleto.client.model.Share;

/**
 * description: 执行分享操作后获得的结果
 */
public class ShareResult
{
	public int code;
	public String message;
	public ShareTypeModel type;
	//是否中途取消分享
	public boolean cancelled = false;
	public Object extra = null;
}
