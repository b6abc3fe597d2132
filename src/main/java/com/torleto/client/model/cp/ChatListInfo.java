/*
 * One page of chat records, paired with the page info returned alongside them.
 */
package com.torleto.client.model.cp;

import com.torleto.client.model.RetryTimer;

import java.util.List;

public class ChatListInfo {
    //分页信息
    public RetryTimer pageInfo = null;
    //记录列表
    public List<ChatItem> items = null;
}
