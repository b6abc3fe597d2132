package com.torleto.client.model.param;

/**
 * 短信验证码获取  model类型
 */
public enum VerificationCodeModelEnum {
	//未知
	unknow,
	//注册
	reg,
	//绑定
	bind,
	//忘记密码
	forget,
	//更新密码
	uppwd,
	//账号密码登陆
	accountpwd,
	//手机号验证码登陆
	phoneauth;
}
