package com.torleto.client.model.param;

/**
 * Plain holder; every field is null until assigned.
 */
public class RegisterInfo
{
	//渠道号
	public String channel;
	//图片地址
	public String imageUrl;
	//内容
	public String content;
	//标题
	public String title;
	//Url
	public String url;
}
