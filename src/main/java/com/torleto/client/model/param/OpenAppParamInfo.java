/*
 * Third-party login and quick-registration parameters; toOpenAppJson turns the platform fields
 * into the JSON used to open the app.
 */
package com.torleto.client.model.param;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.tools.AppLogs;

/**
 * 第三方登陆的参数
 */
public class OpenAppParamInfo extends SessionParam
{
	//打开平台
	public String method ;
	//唯一标识
	public String unionId;
	//登陆用户id
	public String openId;
	//昵称
	public String name2;
	//系统平台
	public int platform;
	//头像地址
	public String avatar;
	//key 标识
	public String token;
	//备注
	public String remark = null;
	//页签
	public int page = 0;
	//时间戳
	public long timestamp = 0;
	//渠道列表
	public String channel = null;
	//拓展字段
	public String extra = null;
	//是否激活
	public boolean enabled = false;
	//激活应用
	public void enable() {
		// No method sets enabled back to false; only writing the field directly does.
		enabled = true;
	}
	/**
	 * 生成打开应用的json参数
	 */
	public JSONObject toOpenAppJson() {
		JSONObject result = null;
		try {
			result = new JSONObject();
			// The platform name is written under the key "mothod", and type is fixed to "openApp".
			result.put("mothod",method);
			result.put("openId",openId);
			result.put("unionId",unionId);
			result.put("type","openApp");
		} catch (JSONException e) {
			AppLogs.logException(e);
		}
		return result;
	}

	//快速注册资料
	public String phone;
	public String password;
	public String code;
	public String thirdAuthData;
	//完善资料的步骤 1:获取上传凭证 2:提交资料
	public int step;
	public int sex;
	public String nickname;
	public String birthday;
	public long cityId;
}
