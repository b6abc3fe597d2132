/*
 * One chat record: its id and the sending user's profile.
 */
package com.torleto.client.model.cp;

import com.torleto.client.model.user.UserProfile;

public class ChatItem {
    public long id;
    //发送者
    public UserProfile sender;
}
