/*
 * Holds query fields for a stats or guard list: code, count, duration, list direction, user and
 * offset.
 */
package com.torleto.client.model.param;

public class StatParam {
	public int code;
	public int count;
	public long duration;

	//1:守护我的 0:我守护的
	public int type;
	//查询的用户
	public long userId;
	public long offset;
}
