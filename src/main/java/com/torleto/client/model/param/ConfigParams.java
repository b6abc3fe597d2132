package com.torleto.client.model.param;

import com.alibaba.fastjson.JSON;

/**
 * 广告配置：每个位置一个版本号(intValueN)和它的内容(jsonValueN)。
 * 2 为启动页广告；之后每两个一组，奇数为网页广告、偶数为图片广告列表：
 * 3/4 我的、5/6 充值、7/8 VIP、9/10 开通VIP、11/12 豆塔、13/14 消息、17/18 钱包、19/20 CP。
 */
public class ConfigParams {
	public int intValue2;
	public JSON jsonValue2;
	public int intValue3;
	public JSON jsonValue3;
	public int intValue4;
	public JSON jsonValue4;
	public int intValue5;
	public JSON jsonValue5;
	public int intValue6;
	public JSON jsonValue6;
	public int intValue7;
	public JSON jsonValue7;
	public int intValue8;
	public JSON jsonValue8;
	public int intValue9;
	public JSON jsonValue9;
	public int intValue10;
	public JSON jsonValue10;
	public int intValue11;
	public JSON jsonValue11;
	public int intValue12;
	public JSON jsonValue12;
	public int intValue13;
	public JSON jsonValue13;
	public int intValue14;
	public JSON jsonValue14;
	public int intValue15;
	public JSON jsonValue15;
	public int intValue16;
	public JSON jsonValue16;
	public int intValue17;
	public JSON jsonValue17;
	public int intValue18;
	public JSON jsonValue18;
	public int intValue19;
	public JSON jsonValue19;
	public int intValue20;
	public JSON jsonValue20;
}
