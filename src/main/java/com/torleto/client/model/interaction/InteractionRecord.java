/*
 * Plain record of one user action on a content item. profile stays null until something assigns
 * it.
 */
package com.torleto.client.model.interaction;

import com.torleto.client.model.user.UserProfile;

/**
 * 一条互动记录：谁在何时对哪条内容做了操作
 */
public class InteractionRecord {
    public long id;
    public long userId;
    //被操作的内容id
    public long dataId;
    public long createTime;
    public UserProfile profile;
}
