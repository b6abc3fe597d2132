/*
 * Holds voice and video call status and price values plus a chat charge. fromJson fills these
 * values from JSON, and copy duplicates them.
 */
package com.torleto.client.model.user;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class ChatPrice {
    public int voiceStatus;
    public int videoStatus;
    public String talkName;
    public int voiceMoney;
    public int videoMoney;
    public int chatCharge;

    public ChatPrice() {
        this.voiceStatus = 0;
        this.videoStatus = 0;
        this.talkName = "";
        this.voiceMoney = 0;
        this.videoMoney = 0;
        this.chatCharge = 0;
    }

    /**
     * Delegates to copy instead of Object.clone, so it never throws CloneNotSupportedException
     * even though the class does not implement Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Copies every field one by one; talkName is a String and therefore immutable, so the copy and
     * the original stay independent.
     */
    public ChatPrice copy() {
        ChatPrice ret = new ChatPrice();
        ret.voiceStatus = this.voiceStatus;
        ret.videoStatus = this.videoStatus;
        ret.talkName = this.talkName;
        ret.voiceMoney = this.voiceMoney;
        ret.videoMoney = this.videoMoney;
        ret.chatCharge = this.chatCharge;
        return ret;
    }

    /**
     * The JSON keys differ from the field names; for example, talkVoiceStatus fills voiceStatus.
     * Absent numeric keys give -1 rather than the constructor's 0, so a missing key can be told
     * apart from an explicit 0. Returns false and changes nothing for a null object.
     */
    public boolean fromJson(JSONObject jsonObj) {
        if (jsonObj != null) {
            this.talkName = JsonUtils.getString(jsonObj, "talkName");
            this.chatCharge = JsonUtils.getIntegerOr(jsonObj, "chatCharge",-1);
            this.voiceStatus = JsonUtils.getIntegerOr(jsonObj, "talkVoiceStatus",-1);
            this.voiceMoney = JsonUtils.getIntegerOr(jsonObj, "talkVoiceMoney",-1);
            this.videoStatus = JsonUtils.getIntegerOr(jsonObj, "talkVideoStatus",-1);
            this.videoMoney = JsonUtils.getIntegerOr(jsonObj, "talkVideoMoney",-1);
            return true;
        }
        return false;
    }
}
