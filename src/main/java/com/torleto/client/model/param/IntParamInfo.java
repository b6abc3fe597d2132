/*
 * Session parameters carrying one integer type, with a getter and a setter.
 */
package com.torleto.client.model.param;

public class IntParamInfo extends SessionParam {

	public int type;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
