/*
 * Enumerates face kinds with integer codes; valueOfDefault maps a code back, e.g. 1 gives
 * ServerFace and any unmatched code gives NONE.
 */
package com.torleto.client.tools.face;

public enum FaceType {
	NONE(-1),
	DefaultFace(0),
	ServerFace(1),
	ServerGifFace(2);
	
	private int code = -1;
	FaceType(int code){
		this.code = code;
	}
	
	public int getCode(){
		return code;
	}
	
	public static FaceType valueOfDefault(int code){
		for (FaceType item : FaceType.values()) {  
            if (item.getCode() == code) {  
                return item;  
            }  
        }
		return NONE;
	}
	
}
