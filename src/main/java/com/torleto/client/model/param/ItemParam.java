/*
 * Holds an amount and a code with plain accessors, plus a check for code equal to exactly 108.
 */
package com.torleto.client.model.param;

public class ItemParam {

	public long amount = 0;
	public int code = 0;

	public long getAmount() {
		return amount;
	}

	public int getCode() {
		return code;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isCode108() {
		return code == 108;
	}
}
