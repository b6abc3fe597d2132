/*
 * Third-party login parameters: the use methods fix the platform code in method, isWechat and isQq
 * test it, and the remaining fields carry the open id, union id, code and extra data.
 */
package com.torleto.client.model.param;

public class ThirdLoginInfo
{
	public boolean pending = false;
	
	public String method;
	public String getMethod() {
		return method;
	}
	public void useWechat() {
		method = "oawx";
	}
	public void useQq() {
		method = "oaqq";
	}
	
	/**
	 * Compares from the literal, so both checks return false while method is null.
	 */
	public boolean isWechat() {
		return "oawx".equals(method);
	}

	public boolean isQq() {
		return "oaqq".equals(method);
	}
	
	//方式
	public String oaType;
	//打开app
	public void markOpenApp() {
		oaType = "openApp";
	}

	public String getOaType() {
		return oaType;
	}
	
	
	public String openId;
	public void setOpenId(String openId) {
		this.openId = openId;
	}
	public String getOpenId() {
		return openId;
	}
	
	
	//用户唯一标识ID,微信平台
	public String unionId;
	public String getUnionId() {
		return unionId;
	}

	//用户输入的验证码
	public String valCode;
	public void setValCode(String valCode) {
		this.valCode = valCode;
	}
	public String getValCode() {
		return valCode;
	}
	
	//附加的用户数据
	public Object extra;
	public void setExtra(Object _extra) {
		extra = _extra;
	}
	public Object getExtra() {
		if(extra == null) return null;
		return extra;
	}
	
	@Override
	public String toString() {
		// Joins every field except extra and the two flags into one line; null fields appear as
		// the text null.
		return "mothod:"+method+";oatype:"+oaType+";openid:"+openId+";unionid:"+unionId+";valcode:"+valCode;
	}

	//是否要求服务器返回第三方资料
	public boolean thirdResult = false;

	public boolean hasThirdResult() {
		return thirdResult;
	}

	public boolean hasExtraInfo() {
		return extra != null;
	}
}
