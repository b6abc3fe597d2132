package com.torleto.client.model.param;

/**
 * pageSize 0 and hasMore false hold until the caller sets them.
 */
public class ListParamInfo extends SessionParam{

	public int pageNo = 0;
	public String keyword = null;
	//是否还有更多
	public boolean hasMore = false;
	//分页大小
	public int pageSize = 0;
}
