/*
 * One page of users, with the page info and the cursor to pass for the next query.
 */
package com.torleto.client.model.page;

import com.torleto.client.model.RetryTimer;
import com.torleto.client.model.user.UserDetail;

import java.util.List;

public class PageResult
{
	//分页信息
	public RetryTimer pageInfo = null;
	//继续查询的游标
	public String nextCursor = null;
	//记录列表
	public List<UserDetail> items = null;
}
