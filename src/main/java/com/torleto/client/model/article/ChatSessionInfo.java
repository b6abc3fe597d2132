/*
 * Data holder for a chat session entry, with the message text, its sender, locally cached counters
 * and state, and a gift cap.
 */
package com.torleto.client.model.article;

import com.torleto.client.model.user.UserProfile;

/**
 * 对话session对象
 */
public class ChatSessionInfo extends FeedItem {
    //消息内容
    public String content ="";
    //发送人
    public UserProfile sender = null;

    //本地缓存的计数与状态(ProfileCache 的 int2..int5)
    public int status;
    public int category;
    public int mode;
    public int count;
    //打赏礼物的数量上限
    public int giftLimit;
}
