package com.torleto.client.tools.judge;

/*************************************************
 聊天前判断,枚举结果
 CALL,//可以聊天, 扣费聊天
 NEED_REAL,//需要实名认证
 NEED_FRIEND,//需要符合好友条件
 NEED_REAL_FRIEND,//需要实名认证且符合好友条件
 NO_CALL,//没聊天信息
 NEED_HEADURL_NORMAL,//需要发正常头像
 ME_NEED_REAL,//需要实名
 ME_NEED_SYSAUTH_LEVEL,//需要更好的严影响力
 ME_NEED_CREATE_ALBUM,//需要创建相册
 TA_PAY_CALL//对方付费
 */
public enum CallJudgeStatus {
	/**
	 * CALL and TA_PAY_CALL both let the chat proceed; the other values name what blocks it.
	 */
	CALL,//可以聊天, 扣费聊天
	NEED_REAL,//需要实名认证
	NEED_FRIEND,//需要符合好友条件
	NEED_REAL_FRIEND,//需要实名认证且符合好友条件
	NO_CALL,//没聊天信息
	NEED_HEADURL_NORMAL,//需要发正常头像
	ME_NEED_REAL,//需要实名
	ME_NEED_SYSAUTH_LEVEL,//需要更好的严影响力
	ME_NEED_CREATE_ALBUM,//需要创建相册
	TA_PAY_CALL, //对方付费
}
