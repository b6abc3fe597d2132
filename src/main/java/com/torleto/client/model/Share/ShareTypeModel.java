/*
 * Lists the share channels that ShareConfig.parseType and ShareResult refer to.
 */
package com.torleto.client.model.Share;

public enum ShareTypeModel
{
	unknow,
	app,
	boardPanel,
	weixinFirnd,
	weixinCircle,
	qq,
	qqzone,
	weibo,
	sms//短信
}
