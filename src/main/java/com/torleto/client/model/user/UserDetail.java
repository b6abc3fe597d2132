/*
 * Full user record layered on UserProfile, adding media links, tag data, prices, counters and rank
 * fields. parseUserTags turns the stored tag JSON into a list. isSpecialUser consults the relation
 * or falls back to RecordDao, and canChat combines the verification status with the medal.
 */
package com.torleto.client.model.user;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.torleto.client.storage.RecordDao;
import com.torleto.client.model.cp.CpInfo;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.platform.libs.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class UserDetail extends UserProfile {
    public CpInfo privilege;
    public String avatarUrl;
    public String backgroundUrl;
    public String signature;
    public String hometown;
    public String phone;
    public String location;

    public long lastLoginAt;

    public float ratio;
    public int photoCount;
    public String tagDesc;
    public long expireAt;
    public int flags;
    public String talkName;
    /** The name the user gave this contact. */
    public String remark;
    // JSON array of tag names
    public String userTagsJson;
    public int tagCount;
    public int inviteCode;
    public int joinState;
    public int coupleRole;

    public int followState;
    public int blockState;

    public String extraInfo;

    public int rateLevel;

    public char genderCode;

    public int chargeFlag;
    public long bonus;

    public AuthInfo medal;
    /**
     * Both tag lists start empty rather than null, so callers can iterate them without a null
     * check.
     */
    public List<UserPersonalityTagInfo> personalityTags = new ArrayList<>();
    public List<UserPersonalityTagInfo> hobbyTags = new ArrayList<>();
    public double maxPrice;
    public double minPrice;
    public int callCount;
    public int chatCount;
    public int lastScore;
    public int weekRank;
    public long lastOnlineAt;

    /**
     * Both price bounds default to 200, followState to -1 and lastScore to -10, so these differ
     * from Java's zero defaults.
     */
    public UserDetail() {
        this.ratio = 0.0F;
        this.photoCount = 0;
        this.tagDesc = "";
        this.expireAt = 0;
        this.flags = 0;
        this.talkName = null;
        this.userTagsJson = null;
        this.tagCount = 0;
        this.inviteCode = 0;
        this.joinState = 0;
        this.coupleRole = 0;

        this.followState = -1;
        this.blockState = 0;

        this.rateLevel = 0;
        this.genderCode = 0;
        this.chargeFlag = 0;
        this.bonus = 0;

        this.medal = null;
        this.maxPrice = 200;
        this.minPrice = 200;
        this.callCount = 0;
        this.chatCount = 0;
        this.lastScore = -10;
    }

    /**
     * Returns null, not an empty list, when userTagsJson is empty, does not parse to an array, or
     * parses to an empty array. Each element is read with getString, so a JSON number such as 5
     * becomes the string "5".
     */
    public ArrayList<String> parseUserTags() {
        ArrayList<String> lisInfo = null;
        if (!TextUtils.isEmpty(userTagsJson)) {
            JSONArray arr = JsonUtils.parseJsonArray(userTagsJson);
            if (arr != null && arr.size() > 0) {
                lisInfo = new ArrayList<>(arr.size());

                for (int i = 0; i < arr.size(); i++) {
                    String n = arr.getString(i);
                    lisInfo.add(n);

                }
            }
        }
        return lisInfo;
    }

    /**
     * With a relation, the result is true when flag12 is 1 or score exceeds 200, so a score of 201
     * qualifies and exactly 200 does not. Without a relation, the answer comes from RecordDao by
     * timestamp, and the relation is not loaded.
     */
    public boolean isSpecialUser() {
        if (relation != null) {
            if (relation.flag12 == 1 || relation.score > 200) {
                return true;
            }
        } else {
            return RecordDao.isFlag12(timestamp);
        }

        return false;
    }

    /**
     * True when verifyStatus is anything other than 1, or when a medal exists whose value11 is not
     * 1. A user with verifyStatus 1 and no medal gets false.
     */
    public boolean canChat() {
        if (verifyStatus != 1
                || (medal != null && medal.value11 != 1)) {
            return true;
        }
        return false;
    }

    //资料详情：速配值、注册时间、职业名称、体重
    public float weightScore;
    public long regAt;
    public String tagJson;
    public int groupId;

    //年龄
    public int sortOrder;
}
