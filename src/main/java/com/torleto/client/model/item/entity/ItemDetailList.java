/*
 * Extends TopicInfo with paging state (hasMore starts false, a page number) plus lists of
 * ItemDetail and UserProfile entries.
 */
package com.torleto.client.model.item.entity;

import com.torleto.client.model.user.UserProfile;

import java.util.List;

public class ItemDetailList extends TopicInfo {
    public boolean hasMore = false;
    public int page;
    public List<ItemDetail> details;
    public List<UserProfile> prices;

    //是否已关注该话题
    public int isFollow;
}
