package com.torleto.client.model.overt;

/**
 * 客户端版本升级信息
 */
public class ClientUpgrateInfo
{
	/**
	 * 升级状态
	 */
	public int m_updateState = 0;
	
	/**
	 * 新版本
	 */
	public String m_newVersion = null;
	
	/**
	 * 下载 url
	 */
	public String m_downUrl = null;
	
	/**
	 * 安装包 大小
	 */
	public long m_packetSize = 0;
	
	/**
	 * 描述
	 */
	public String m_desc = null;
	
	/**
	 * Defaults are state 0, size 0 and null strings until filled.
	 */
	public ClientUpgrateInfo() {
		
		
	}
}
