/*
 * Holds a share request's method, extra params and url behind getters and setters. mothod defaults
 * to "app", while params and url start as null.
 */
package com.torleto.client.model.param;

/**
 * 获取分享配置的参数
 */
public class ShareParam {
	//分享方式
	private String mothod = "app";
	//附加参数
	private String params;
	//分享的链接
	private String url;

	public String getMothod() {
		return mothod;
	}

	public void setMothod(String mothod) {
		this.mothod = mothod;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
