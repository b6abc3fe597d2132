/*
 * Holds the ad settings as paired fields, one int and one JSONObject per slot numbered 2 to 20.
 * The int is the version of the JSON beside it. Every int starts at 0 and every JSONObject at null
 * until set.
 */
package com.torleto.client.model.param;

import com.alibaba.fastjson.JSONObject;

/**
 * 广告配置：每个位置一个版本号(intValueN)和它的内容(jsonValueN)。
 * 2 为启动页广告；之后每两个一组，奇数为网页广告、偶数为图片广告列表：
 * 3/4 我的、5/6 充值、7/8 VIP、9/10 开通VIP、11/12 豆塔、13/14 消息、17/18 钱包、19/20 CP。
 */
public class ConfigParams {
	/**
	 * A slot with version 0 and null JSON is exactly what an unset slot looks like.
	 */
	public int intValue2;
	public JSONObject jsonValue2;
	public int intValue3;
	public JSONObject jsonValue3;
	public int intValue4;
	public JSONObject jsonValue4;
	public int intValue5;
	public JSONObject jsonValue5;
	public int intValue6;
	public JSONObject jsonValue6;
	public int intValue7;
	public JSONObject jsonValue7;
	public int intValue8;
	public JSONObject jsonValue8;
	public int intValue9;
	public JSONObject jsonValue9;
	public int intValue10;
	public JSONObject jsonValue10;
	public int intValue11;
	public JSONObject jsonValue11;
	public int intValue12;
	public JSONObject jsonValue12;
	public int intValue13;
	public JSONObject jsonValue13;
	public int intValue14;
	public JSONObject jsonValue14;
	public int intValue15;
	public JSONObject jsonValue15;
	public int intValue16;
	public JSONObject jsonValue16;
	public int intValue17;
	public JSONObject jsonValue17;
	public int intValue18;
	public JSONObject jsonValue18;
	public int intValue19;
	public JSONObject jsonValue19;
	public int intValue20;
	public JSONObject jsonValue20;
}
