/*
 * Extends PaperListItem with a TopicInfo, a title starting empty, a UserProfile held in price, a
 * ListEntry list and two int counters.
 */
package com.torleto.client.model.item.entity;

import com.torleto.client.model.ListEntry;
import com.torleto.client.model.user.UserProfile;

import java.util.List;

public class ItemDetail extends PaperListItem {
    public TopicInfo meta = null;
    public String title = "";
    public UserProfile price = null;
    public List<ListEntry> rewards;

    //本地计数：等级与时长
    public int level;
    public int duration;
}
