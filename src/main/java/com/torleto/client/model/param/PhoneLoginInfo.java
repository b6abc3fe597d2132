/*
 * Phone login parameters; loginType is private and set only through the three use methods, and the
 * last call wins.
 */
package com.torleto.client.model.param;

public class PhoneLoginInfo
{
	//注册/登陆/绑定  
	public String account ="";
	
	//登陆方式
	private String loginType = null;
	public void useSmsLogin() {
		loginType = "phone";
	}
	
	public void useAccountPwd() {
		loginType = "accountpwd";
	}
	
	public void useThirdPhone() {
		loginType = "thirdphone";
	}
	
	public String getLoginType() {
		return loginType;
	}
	
	public boolean isAccountPwd() {
		// Reads the value through getLoginType and compares from the literal, so it returns false
		// until a use method has run.
		return "accountpwd".equals(getLoginType());
	}
	
	
	//验证码
	public String verifyCode;
	
	//区号
	public String areaCode;
	
	//手机号
	public String phone;

	//绑定时校验的登录密码
	public String password;
}
