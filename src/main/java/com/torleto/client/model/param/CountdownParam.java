package com.torleto.client.model.param;

/**
 * Countdown state; elapsed starts at 0 and interval at 1.
 */
public class CountdownParam {
	public long endTime;
	public long elapsed = 0;
	public long lastTick;
	public int interval = 1;
	public int repeatCount;
}
