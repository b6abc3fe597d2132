package com.torleto.client.model.classify;

/**
 * 数量信息
 */
public class CountInfo
{
	// 总数量
	public long total;
	// 已使用
	public long used;
	// 剩余数量
	public long remain;
	
	/**
	 * remain is stored separately and is not computed from total minus used.
	 */
	public CountInfo() {
		
		
	}
}
