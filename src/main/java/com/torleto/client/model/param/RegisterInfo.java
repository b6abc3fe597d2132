/*
 * Plain holder for registration data, plus the phone, password and code fields used by password
 * recovery and password change.
 */
package com.torleto.client.model.param;

public class RegisterInfo
{
	//渠道号
	public String channel;
	//图片地址
	public String imageUrl;
	//内容
	public String content;
	//标题
	public String title;
	//Url
	public String url;

	//找回密码：手机号、新密码、验证码
	public String phone;
	public String password;
	public String code;
	//修改密码：绑定的手机号、账号、旧密码、新密码、验证码
	public String currentData;
	public String nickname;
	public String oldPassword;
	public String newPassword;
	public String verifyCode;
}
