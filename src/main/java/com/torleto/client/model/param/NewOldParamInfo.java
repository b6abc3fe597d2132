/*
 * Reply-list paging parameters with a topic id, an author uid, and a new or old order held in the
 * inherited action.
 */
package com.torleto.client.model.param;

/**
 * 圈子-- 回复列表参数
 * */
public class NewOldParamInfo extends PageParamInfo {

	
	//评论topicId
	public long topicId;
	
	//获取topicId
	public long getTopicId() {
		return topicId;
	}
	
	//设置topicId
	public void setTopicId(long topicId) {
		this.topicId=topicId;
	}
	
	//是否为最新回复
		public boolean isNewTopic() {
			// Throws NullPointerException while action is still null; call markNewTopic,
			// markOldTopic or setAction first.
			return action.equals("new");
		}
	
	//设置最新回复
	public void markNewTopic() {
		action = "new";
	}
	
	
	//设置最早回复
	public void markOldTopic() {
		action = "old";
	}

	//内容作者uid
	public long uid;
	public long getUid() {
		return uid;
	}
}
