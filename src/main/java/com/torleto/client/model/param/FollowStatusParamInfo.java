/*
 * Follow-related parameters: the mark methods set the inherited category string and the is methods
 * test it.
 */
package com.torleto.client.model.param;

public class FollowStatusParamInfo extends BaseStatusParamInfo
{
	//备注
	public String remark = null;
	//受关注者昵称
	public String nickname = null;
	//受关注者头像
	public String avatar = null;
	
	//关注
	public void markFollow() {
		category = "follow";
	}
	
	//黑名单
	public void markBlack() {
		category = "black";
	}
	/**
	 * Each is check calls equals on category itself, so it throws NullPointerException if no mark
	 * method or direct assignment has set category first.
	 */
	public boolean isBlack() {
		return category.equals("black");
	}
	
	//短帖
	public void markDynamic() {
		category = "dynamic";
	}
	public boolean isDynamic() {
		return category.equals("dynamic");
	}
	
	//短帖.我发布的
	public void markDynamicMe() {
		category = "dynamicMe";
	}
	public boolean isDynamicMe() {
		return category.equals("dynamicMe");
	}
	
	//朋友圈仅自己可见
	public void markInvisible() {
		category = "invisible";
	}
	public boolean isInvisible() {
		return category.equals("invisible");
	}
	
	//免打扰
	public void markDisturb() {
		category = "disturb";
	}
	public boolean isDisturb() {
		return category.equals("disturb");
	}

	//手机号(updateInfo)
	public String phone = null;
}
