/*
 * Session parameters for account binding and for report or feedback submissions. The binding part
 * holds the bind type, code, open id, state and the bound user's profile fields, each with a
 * getter and a setter. The report part has public fields that callers assign directly and read
 * back only through getters.
 */
package com.torleto.client.model.param;

/**
 *认证信息
 */
public class ParamInfo extends SessionParam{
	//认证类型
	public int bindType =-1;
	public String code =null;
	public String openId;
	//是	int	状态 1：已绑定  2：未绑定
	public int state =0;
	//是	long	用户id
	public long userId=0;
	//是	string	用户昵称
	public String nickname =null;
	//是	string	用户头像
	public String avatarUrl = null;
	//是	string	城市
	public String city = null;
	//是	string	地区
	public String region = null;
	//是	string	个性签名
	public String signature = null;

	//第几页
	public int pageNo;

	//绑定类型（1：微信，2：QQ）
	public int getBindType(){return bindType;}
	/**
	 * bindType starts at -1, which is neither 1 nor 2, so an untouched object reads as no type
	 * chosen.
	 */
	public void setBindType(int bindType){this.bindType=bindType;}
	//第几页
	public int getPageNo(){return pageNo;}
	public void setPageNo(int no){this.pageNo=no;}

	/**
	 * state starts at 0, which is neither the bound value 1 nor the unbound value 2.
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	//举报/反馈原因类型
	public int type;
	//提交步骤 1:获取上传凭证 2:提交媒体 3:提交文本
	public int step;
	//来源与对象
	public int source;
	public long key;
	public String content;
	public String phone;
	public String mediaList;
	public String qq;
	public String weixin;
	public String contact;

	/**
	 * These getters only read fields that callers set directly; the fields from type through
	 * contact have no setters.
	 */
	public int getType() {
		return type;
	}

	public int getStep() {
		return step;
	}

	public int getSource() {
		return source;
	}

	public long getKey() {
		return key;
	}

	public String getContent() {
		return content;
	}

	public String getPhone() {
		return phone;
	}

	public String getMediaList() {
		return mediaList;
	}

	public String getQq() {
		return qq;
	}

	public String getWeixin() {
		return weixin;
	}

	public String getContact() {
		return contact;
	}
}
