package com.torleto.client.model.param;

/**
 * Plain holder for a code, a count and a duration.
 */
public class StatParam {
	public int code;
	public int count;
	public long duration;
}
