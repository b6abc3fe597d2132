package com.torleto.client.model.param;

/**
 * 获取短信验证码或图形验证码的请求参数
 */
public class CodeRequest {
	//验证码用途
	public VerificationCodeModelEnum model;
	//手机号
	public String phone;
	//图形验证码(发送短信时附带)
	public String code;
	//图形验证码的尺寸
	public int height;
	public int width;
	//true 时请求图形验证码图片，false 时请求短信验证码
	public boolean local = false;
}
