package com.torleto.client.tools.appNewTip;

/**
 * 导航区头标
 */

public enum AppNewTipType {
    /**
     * Constant names are the preference keys, so renaming one loses its stored state.
     */
    NONE,
	/**
	 * 更新关于
	 */
	Set_About_Update,
	Tab_0,
	Tab_1,
	Tab_2,
	Tab_3,
	Tab_4,
	/**
	   我-设置
	 */
	Set_Me_Setting,
	/**
	   我-账单
	 */
    Set_Me_Bill,
    /**
	   我-会员
	 */
    Set_Me_Member,
	/**
	   我-评论
	 */
	Set_Me_Comment,
	/**
	   我-关于
	 */
	Set_Me_About
	;
}
