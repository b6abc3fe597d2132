/*
 * Tracks an item's state, retries, cache key and message, plus a pay channel and card credentials;
 * markOne and markTwo set state to 1 and 2.
 */
package com.torleto.client.model.param;

public class StateParam {
	public long id;
	public int state = 0;
	public int retries = 0;
	
	public String cacheKey = null;
	public String message = null;
	
	public void markOne() {
		state = 1;
	}
	
	public void markTwo() {
		state = 2;
	}

	//支付通道
	public int payGateway;
	//卡号与卡密(点卡支付)
	public String cardNo;
	public String cardPwd;
}
