/*
 * Holds countdown timing (end time, elapsed, last tick, interval, repeat count) together with the
 * receiver, item, count, source and alias suffix of a gift.
 */
package com.torleto.client.model.param;

public class CountdownParam {
	public long endTime;
	public long elapsed = 0;
	public long lastTick;
	public int interval = 1;
	public int repeatCount;

	//礼物/打赏的接收方
	public long toUid;
	//礼物id
	public long id;
	//数量
	public int count;
	//来源
	public int source;
	//来源对象id
	public long key;
	//保存礼物别名时附加的后缀
	public String suffix = "";
}
