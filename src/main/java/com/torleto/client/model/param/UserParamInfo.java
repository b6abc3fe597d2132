/*
 * Session parameters for creating a topic: id, name, size and cover, plus the step, the owning
 * circle and a summary.
 */
package com.torleto.client.model.param;

public class UserParamInfo extends SessionParam {

	public long id;
	public String name4;
	public int size;
	public String cover;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name4;
	}
	/**
	 * Writes name4, the field that getName returns.
	 */
	public void setName3(String name) {
		this.name4 = name;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	

	//创建话题的步骤 1:获取上传凭证 2:提交
	public int step;
	//所属圈子
	public long coterieId;
	//话题简介
	public String resume;
}
