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

	//提交步骤 1:获取上传凭证 2:提交媒体 3:修改收费设置
	public int step;
	//是否收费
	public boolean isCharge;
	//收费金额
	public int money;
	//描述
	public String content;
}
