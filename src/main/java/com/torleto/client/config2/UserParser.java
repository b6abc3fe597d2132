/*
 * Parses user JSON into client models for chat list items and profile views, plus a ranking
 * helper. fillUserCard builds a new sender UserProfile on a ChatItem, and fillRankValue writes
 * that sender's ranking score, so the sender must be filled first. The class keeps its own
 * parseVip/fillVip, parseTalkStatus, parseRelation and parseUserSign, gated like those in
 * UserDetailParser: a missing or negative vipGrade, talkVoiceStatus or isFollow, or a missing
 * signature, yields null.
 */
package com.torleto.client.config2;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.param.CategoryParam;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.model.user.VoiceMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

public class UserParser {

    /**
     * Only json is checked; info must be non-null and its sender is always replaced with a fresh
     * UserProfile. Returns false when json is null.
     */
    public static boolean fillUserCard(JSONObject json, ChatItem info) {
        if (json != null) {
            info.sender = new UserProfile();
            info.sender.timestamp = JsonUtils.getLongOr(json, "uid", 0L);
            info.sender.name = JsonUtils.getStringOr(json, "nickName", "").trim();
            info.sender.nickname = JsonUtils.getStringOr(json, "headerUrl", "");

            info.sender.memberType = JsonUtils.getIntegerOr(json, "sex", 0);
            info.sender.gender = JsonUtils.getIntegerOr(json, "level", -1);
            info.sender.level = JsonUtils.getIntegerOr(json, "expValue", -1);

            info.sender.birthday = JsonUtils.getString(json, "birthday");

            info.sender.privacy = parseVip(json);

            // A VoiceMessage is always attached here, even when userSign is absent, whereas
            // parseUserSign would return null when neither userSign nor signMedia exists.
            info.sender.voice = new VoiceMessage();
            info.sender.voice.body = JsonUtils.getString(json, "userSign");

            info.sender.mediaInfo = new ActionResult();

            // 200 marks a missing coordinate
            info.sender.mediaInfo.setLatitude(JsonUtils.getDoubleOr(json, "latitude", 200.0));
            info.sender.mediaInfo.setLongitude(JsonUtils.getDoubleOr(json, "longitude", 200.0));
            info.sender.mediaInfo.setLbsAt(JsonUtils.getLongOr(json, "lbsAt", 0L));

            return true;
        }
        return false;
    }

    /**
     * enabled is reset to false. Compared with UserDetailParser.fillUserProfile, praiseNum,
     * fansNum, followNum and beeCome default to -1 instead of 0, nickName is not trimmed, and
     * rank, followState, privilege and userId are not set, so switching a caller between the two
     * changes these fields.
     */
    public static void fillUserProfile(UserDetail info, JSONObject json) {
        if (json != null && info != null) {
            info.enabled = false;
            info.timestamp = JsonUtils.getLongOr(json, "uid", 0L);

            // 生日
            info.birthday = JsonUtils.getStringOr(json, "birthday", "");
            info.likeCount = JsonUtils.getIntegerOr(json, "activeValue", 0);
            // The three scores are divided by 100: knowValue 250 stores 2.5 in longitude.
            info.longitude = JsonUtils.getDoubleOr(json, "knowValue", 0d) / 100d;
            info.latitude = JsonUtils.getDoubleOr(json, "wealthValue", 0d) / 100d;
            info.distance = JsonUtils.getDoubleOr(json, "charmValue", 0d) / 100d;
            info.posts = JsonUtils.getIntegerOr(json, "giftNum", 0);
            info.follows = JsonUtils.getIntegerOr(json, "praiseNum", -1);
            info.fans = JsonUtils.getIntegerOr(json, "fansNum", -1);
            info.coins = JsonUtils.getIntegerOr(json, "followNum", -1);
            info.score = JsonUtils.getIntegerOr(json, "topicNum", 0);
            info.backgroundUrl = JsonUtils.getString(json, "cnstellatory");
            info.sortOrder = JsonUtils.getIntegerOr(json, "age", 0);

            info.verifyStatus = JsonUtils.getIntegerOr(json, "realStatus", 0);

            info.membershipDays = JsonUtils.getIntegerOr(json, "payNum", 0);

            info.chatPrice = parseTalkStatus(json);

            info.relation = parseRelation(json, true);

            info.voice = parseUserSign(json);

            // uid is read a second time; the base fields below keep fillUserCard's pairing of
            // headerUrl, sex, level and expValue.
            info.timestamp = JsonUtils.getLongOr(json, "uid", 0L);
            info.name = JsonUtils.getStringOr(json, "nickName", "");
            info.nickname = JsonUtils.getStringOr(json, "headerUrl", "");

            info.memberType = JsonUtils.getIntegerOr(json, "sex", 0);
            info.gender = JsonUtils.getIntegerOr(json, "level", -1);
            info.level = JsonUtils.getIntegerOr(json, "expValue", -1);
            info.weekRank = JsonUtils.getIntegerOr(json, "userQuality", -1);
            info.onlineFlag = JsonUtils.getIntegerOr(json, "beeCome", -1);
            info.viewCount = JsonUtils.getIntegerOr(json, "onlineStatus", 0);
            info.lastActiveAt = JsonUtils.getLongOr(json, "loginAt", 0L);

            info.privacy = parseVip(json);
        }
    }

    /**
     * Same behaviour as UserDetailParser.fillVip: true only when both arguments exist and vipGrade
     * is non-negative.
     */
    public static boolean fillVip(CallSettings callSettings, JSONObject json){
        if(json != null && callSettings != null){
            Integer g = JsonUtils.getIntegerOr(json, "vipGrade", -1);
            if(g >= 0){
                callSettings.flag = g;
                callSettings.level = JsonUtils.getIntegerOr(json, "vipLevel", 0);
                callSettings.visible = JsonUtils.getIntegerOr(json, "vipYear", 0) == 1 ? true : false;
                callSettings.mode = JsonUtils.getIntegerOr(json, "vipStatus", -1);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores listRankValue as a double in one sender field chosen by category: charm to distance,
     * wealth to latitude, know to longitude, startup to balance, godman to rating, goddess to
     * weight. The first matching check wins and no match writes nothing; a missing or unparsable
     * value becomes 0. Example: charm with "1520.5" sets sender.distance to 1520.5 unscaled,
     * whereas fillUserProfile divides charmValue by 100. category and detail.sender must be
     * non-null.
     */
    public static void fillRankValue(JSONObject json, CategoryParam category, ChatItem detail){
        if(category.isCharm()){
            detail.sender.distance = StringUtils.parseDoubleOr(JsonUtils.getString(json, "listRankValue"), 0d);
        } else if(category.isWealth()){
            detail.sender.latitude = StringUtils.parseDoubleOr(JsonUtils.getString(json, "listRankValue"), 0d);
        } else if(category.isKnow()){
            detail.sender.longitude = StringUtils.parseDoubleOr(JsonUtils.getString(json, "listRankValue"), 0d);
        } else if (category.isStartup()) {
            // 创业榜
            detail.sender.balance = StringUtils.parseDoubleOr(JsonUtils.getString(json, "listRankValue"), 0d);
        } else if (category.isGodman()) {
            // 帅哥榜
            detail.sender.rating = StringUtils.parseDoubleOr(JsonUtils.getString(json, "listRankValue"), 0d);
        } else if (category.isGoddess()) {
            // 女神榜
            detail.sender.weight = StringUtils.parseDoubleOr(JsonUtils.getString(json, "listRankValue"), 0d);
        }
    }

    /**
     * Same gate and defaults as UserDetailParser.parseTalkStatus: null unless talkVoiceStatus is
     * non-negative.
     */
    public static ChatPrice parseTalkStatus(JSONObject json){
        if(json == null)
            return null;

        int talkVoiceStatus = JsonUtils.getIntegerOr(json, "talkVoiceStatus", -1);
        if(talkVoiceStatus >= 0){
            ChatPrice price =  new ChatPrice();
            price.voiceStatus = talkVoiceStatus;
            price.videoStatus = JsonUtils.getIntegerOr(json, "talkVideoStatus", 0);
            price.videoMoney = JsonUtils.getIntegerOr(json, "talkVideoMoney", 0);
            price.voiceMoney = JsonUtils.getIntegerOr(json, "talkVoiceMoney", 0);
            price.talkName = JsonUtils.getStringOr(json, "talkName", null);
            return price;
        }else {
            return null;
        }
    }

    /**
     * Same rules as UserDetailParser.parseRelation, except that isContact is not read, so flag12
     * keeps the value a new FollowState starts with.
     */
    public static FollowState parseRelation(JSONObject json, boolean jsonObject){
        if(json == null)
            return null;

        if (jsonObject) {
            json = JsonUtils.getJsonObject(json, "userRelation");
            if (json == null) {
                return null;
            }
        }

        int isFollow = JsonUtils.getIntegerOr(json, "isFollow", -1);
        if(isFollow >= 0) {
            FollowState relation = new FollowState();
            relation.flag2 = isFollow == 1;
            relation.score = JsonUtils.getIntegerOr(json, "intimacy", 0);
            relation.flag4 = JsonUtils.getIntegerOr(json, "invisible", 0) == 1;
            relation.flag3 = JsonUtils.getIntegerOr(json, "isBlack", 0) == 1;
            relation.flag1 = JsonUtils.getIntegerOr(json, "isFriend", 0) == 1;
            relation.flag5 = JsonUtils.getIntegerOr(json, "noDynamic", 0) == 1;
            relation.flag6 = JsonUtils.getIntegerOr(json, "noDynamicMe", 0) == 1;
            relation.flag7 = JsonUtils.getIntegerOr(json, "noLive", 0) == 1;
            relation.flag8 = JsonUtils.getIntegerOr(json, "noGame", 0) == 1;
            relation.flag9 = JsonUtils.getIntegerOr(json, "noDisturb", 0) == 1;
            relation.label = JsonUtils.getStringOr(json, "nickName", null);
            return relation;
        }else {
            return null;
        }
    }

    /**
     * Same rules as UserDetailParser.parseUserSign, except that duration is read as an int.
     */
    public static VoiceMessage parseUserSign(JSONObject possessor){
        if(possessor == null)
            return null;

        VoiceMessage signInfo = null;
        JSONObject signMedia = JsonUtils.getJsonObject(possessor, "signMedia");
        if(signMedia != null){
            signInfo = new VoiceMessage();
        }else {
            String strSign = JsonUtils.getString(possessor, "userSign");
            if(strSign != null) {
                signInfo = new VoiceMessage();
                signInfo.body = strSign;
            }
        }

        if(signInfo != null){
            if(TextUtils.isEmpty(signInfo.body)){
                signInfo.body = JsonUtils.getString(possessor, "userSign");
            }
            if(signMedia != null){
                signInfo.size = JsonUtils.getIntegerOr(signMedia, "size", 0);
                signInfo.duration = JsonUtils.getIntegerOr(signMedia, "duration", 0);
                signInfo.fileType = JsonUtils.getString(signMedia, "fileType");
                signInfo.url = JsonUtils.getString(signMedia, "url");
            }
            return signInfo;
        }else {
            return null;
        }
    }

    /**
     * Null unless vipGrade is non-negative; the nested fillVip call re-reads the same key and so
     * always fills the object.
     */
    public static CallSettings parseVip(JSONObject json){
        if(json == null)
            return null;

        Integer g = JsonUtils.getIntegerOr(json, "vipGrade", -1);
        if(g >= 0){
            CallSettings s = new CallSettings();
            fillVip(s, json);
            return s;
        }else {
            return null;
        }
    }

}
