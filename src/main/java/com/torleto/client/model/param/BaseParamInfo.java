/*
 * Parameter bag for posting a message, comment or reply, in which several differently named
 * setters write the same field. setOwnerId writes id. setParentId and setReplyId both write pid,
 * which getPid and getParentId read. setArticleId and setObjectId both write targetId, setContent
 * writes remark, and setImageJson writes mediaList. Calling two of these aliases therefore
 * overwrites the first value.
 */
package com.torleto.client.model.param;

/**
 * 圈子
 * */
public class BaseParamInfo
{
	// long 用户id
	public long userId;
	// long 留言目标id
	public long targetId;
	//long 时间
	public long createTime;
	
	//是 int	消息类型
	public int type;
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getUserId() {
		return userId;
	}
	public void setTargetId(long targetId) {
		this.targetId = targetId;
	}
	public long getTargetId() {
		return targetId;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public long getCreateTime() {
		return createTime;
	}
	/**
	 * type has no setter here and is assigned directly.
	 */
	public int getType() {
		return type;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getRemark() {
		return remark;
	}
	//备注
	public String remark = null;
	//留言者名称
	public String name;
	//留言者头像
	public String avatar;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * avatar has no setter here; MediaTypeParamInfo stores a media kind string in it.
	 */
	public String getAvatar() {
		return avatar;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getCount() {
		return count;
	}
	public int count = 0;

	//提交步骤 1:获取上传凭证 2:带媒体提交 3:纯文本提交
	public int stage;
	//上一步返回的记录id
	public long id;
	//上级评论id
	public long pid;
	//附带的媒体列表(json)
	public String mediaList;
	//是否匿名
	public int anonym;

	public long getId() {
		return id;
	}

	public long getPid() {
		return pid;
	}

	public String getMediaList() {
		return mediaList;
	}

	public int getAnonym() {
		return anonym;
	}

	public void setOwnerId(long id) {
		this.id = id;
	}

	public void setParentId(long pid) {
		this.pid = pid;
	}

	public long getParentId() {
		return pid;
	}

	public void setReplyId(long pid) {
		this.pid = pid;
	}

	public void setImageJson(String mediaList) {
		this.mediaList = mediaList;
	}

	public void setArticleId(long targetId) {
		this.targetId = targetId;
	}

	public void setObjectId(long targetId) {
		this.targetId = targetId;
	}

	/**
	 * The text goes into remark, the same field that getRemark and setRemark use.
	 */
	public void setContent(String content) {
		this.remark = content;
	}

	public void setAnonymousFlag(int anonym) {
		this.anonym = anonym;
	}
}
