/*
 * Extends UserDetail with room settings, owner display data and login fields. The room strings
 * start empty, the three device switches start true and the owner fields start null.
 */
package com.torleto.client.model.user;

public class ExtendedUserDetail extends UserDetail {
    public String extraNote;
    public int roomType;
    public String roomName;
    public String roomCover;
    public String roomNotice;
    public String roomTag;
    public boolean micEnabled;
    public boolean cameraEnabled;
    public boolean speakerEnabled;
    public String ownerNickname;
    public String ownerAvatar;
    public boolean locked;
    public boolean muted;
    public int seatCount;

    /**
     * The UserDetail and UserProfile constructors run before this body, so inherited defaults such
     * as followState -1 are already in place.
     */
    public ExtendedUserDetail() {
        this.roomType = 0;
        this.roomName = "";
        this.roomCover = "";
        this.roomNotice = "";
        this.roomTag = "";
        this.micEnabled = true;
        this.cameraEnabled = true;
        this.speakerEnabled = true;
        this.ownerNickname = null;
        this.ownerAvatar = null;
        this.locked = false;
        this.muted = false;
        this.seatCount = 0;
    }

    //登录返回的头像、注册步骤与绑定手机
    public String headerUrl;
    public int regStep;
    public String bindPhone;
}
