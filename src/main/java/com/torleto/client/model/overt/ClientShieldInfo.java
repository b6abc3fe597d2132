package com.torleto.client.model.overt;

/**
 * 客户端屏蔽信息
 */
public class ClientShieldInfo
{
	/**
	 * 是否显示 store 金币信息
	 */
	public boolean m_showMoney = true;

	/**
	 * 是否优先显示 paper 主体
	 */
	public boolean m_mainShield = true;

	/**
	 * 是否开启版本更新
	 */
	public boolean m_versionShield = true;

	/**
	 * All three switches default to true until overwritten.
	 */
	public ClientShieldInfo()
	{


	}


}
