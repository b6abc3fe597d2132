/*
 * Turns user-related JSON into client models: tag groups, task progress, follow relation, chat
 * pricing, voice signature, verification status, VIP settings, user profiles and a chat notice.
 * The profile fillers fillUserInfo and fillUserProfile write many fields directly and delegate
 * sub-objects to parseVip, parseTalkStatus, parseRelation and parseUserSign, which read the same
 * flat profile object. parseRelation, parseTalkStatus, parseAuth and parseVip each use one key as
 * a gate and return null when it is absent or negative, so a null sub-object means that block was
 * missing. FeedParser uses fillUserInfo for a post's author.
 */
package com.torleto.client.config2;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.comment.UserInfo2;
import com.torleto.client.model.task.LevelInfo;
import com.torleto.client.model.cp.CpInfo;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.overt.UserPublicTagInfo;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.model.user.VoiceMessage;
import com.torleto.jtycore.R;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class UserDetailParser {

    /**
     * Builds one tag group and its child tags from json's list array; each child whose recomm
     * equals 1 is also appended to adapterTagListArray when one is given, so the caller can gather
     * recommended tags across several groups while each group still keeps its full list in server
     * order.
     */
    public static UserPublicTagInfo parseTagInfo(JSONObject json, JSONArray adapterTagListArray) {
        UserPublicTagInfo fjtag = new UserPublicTagInfo();
        fjtag.m_id = JsonUtils.getLongOr(json, "id", 0L);
        fjtag.m_name = JsonUtils.getStringOr(json, "name", "");
        JSONArray array = JsonUtils.getJsonArray(json, "list");
        for (int li = 0; li < array.size(); li++) {
            UserPersonalityTagInfo listinfo = new UserPersonalityTagInfo();
            listinfo.m_id = JsonUtils.getLongOr(((JSONObject) array.get(li)), "id", 0L);
            listinfo.m_pid = JsonUtils.getLongOr(((JSONObject) array.get(li)), "pid", 0L);
            listinfo.m_name = JsonUtils.getStringOr(((JSONObject) array.get(li)), "name", "");
            listinfo.m_icoUrl = JsonUtils.getStringOr(((JSONObject) array.get(li)), "icoUrl", "");
            listinfo.m_recomm = JsonUtils.getIntegerOr(((JSONObject) array.get(li)), "recomm", 0);
            listinfo.m_reSort = JsonUtils.getIntegerOr(((JSONObject) array.get(li)), "reSort", 0);
            if (adapterTagListArray != null && listinfo.m_recomm == 1) {
                adapterTagListArray.add(listinfo);
            }
            fjtag.m_list.add(listinfo);
        }
        return fjtag;
    }

    /**
     * Copies one task record into LevelInfo through its setters, pairing keys with setters as
     * written (for example remark goes to setTagLink, tagLink to setLabel and expValue to
     * setScale); cycleType defaults to 1, the other numbers to 0. Returns false with detail
     * untouched if either argument is null.
     */
    public static boolean fillTask(JSONObject json, LevelInfo detail) {
        if (json != null && detail != null) {
            detail.setId(JsonUtils.getIntegerOr(json, "id", 0));
            detail.setGroup(JsonUtils.getIntegerOr(json, "modelType", 0));
            detail.setStage(JsonUtils.getIntegerOr(json, "cycleType", 1));
            detail.setTitle(JsonUtils.getStringOr(json, "taskName", ""));
            detail.setSubtitle(JsonUtils.getStringOr(json, "title", ""));
            detail.setTagLink(JsonUtils.getStringOr(json, "remark", ""));
            detail.setIcon(JsonUtils.getStringOr(json, "icoUrl", ""));
            detail.setMaxLimit(JsonUtils.getIntegerOr(json, "maxLimit", 0));
            detail.setCompleteLimit(JsonUtils.getIntegerOr(json, "completeLimit", 0));
            detail.setCurrent(JsonUtils.getIntegerOr(json, "current", 0));
            detail.setStyle(JsonUtils.getStringOr(json, "unitName", ""));

            detail.setScale(JsonUtils.getFloatOr(json, "expValue", 0f));

            detail.setOffset(JsonUtils.getFloatOr(json, "charmValue", 0f));
            detail.setWidth(JsonUtils.getFloatOr(json, "wealthValue", 0f));
            detail.setHeight(JsonUtils.getFloatOr(json, "knowValue", 0f));
            detail.setRatio(JsonUtils.getFloatOr(json, "activeValue", 0f));

            detail.setX(JsonUtils.getIntegerOr(json, "goldBean", 0));
            detail.setY(JsonUtils.getIntegerOr(json, "goldValue", 0));

            detail.setSpeed(JsonUtils.getFloatOr(json, "profitValue", 0f));

            detail.setLabel(JsonUtils.getStringOr(json, "tagLink", ""));

            return true;
        }
        return false;
    }

    /**
     * With jsonObject true the fields come from the nested userRelation object, otherwise json
     * itself is the relation. isFollow is the gate: absent or negative gives null. Each 0/1 flag
     * becomes true only for exactly 1, so any other number reads as false.
     */
    public static FollowState parseRelation(JSONObject json, boolean jsonObject) {
        if (json == null)
            return null;

        if (jsonObject) {
            json = JsonUtils.getJsonObject(json, "userRelation");
            if (json == null) {
                return null;
            }
        }

        int isFollow = JsonUtils.getIntegerOr(json, "isFollow", -1);
        if (isFollow >= 0) {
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
            // nickName is read without a default, so label is whatever getString yields for a
            // missing key; isContact stays a raw number in flag12 rather than a boolean.
            relation.label = JsonUtils.getString(json, "nickName");

            relation.flag12 = JsonUtils.getIntegerOr(json, "isContact", 0);
            return relation;
        } else {
            return null;
        }
    }

    /**
     * Pricing exists only if talkVoiceStatus is non-negative; then video status and both prices
     * default to 0 and talkName to null. Example: {talkVoiceStatus:1, talkVoiceMoney:30} gives
     * voiceStatus 1, voiceMoney 30, videoMoney 0.
     */
    public static ChatPrice parseTalkStatus(JSONObject json){
        if(json == null)
            return null;

        int talkVoiceStatus = JsonUtils.getIntegerOr(json, "talkVoiceStatus", -1);
        if(talkVoiceStatus >= 0){
            ChatPrice price = new ChatPrice();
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
     * Builds the signature from a signMedia object and a plain userSign string. If signMedia
     * exists a message is created even without text; otherwise one is created only when userSign
     * is non-null. Returns null when both are missing.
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
            // In the signMedia branch body is still empty here, so this pulls in userSign as the
            // text; it may stay null when no userSign is sent.
            if(TextUtils.isEmpty(signInfo.body)){
                signInfo.body = JsonUtils.getString(possessor, "userSign");
            }
            if(signMedia != null){
                signInfo.size = JsonUtils.getIntegerOr(signMedia, "size", 0);
                signInfo.duration = JsonUtils.getLongOr(signMedia, "duration", 0L);
                signInfo.fileType = JsonUtils.getString(signMedia, "fileType");
                signInfo.url = JsonUtils.getString(signMedia, "url");
            }
            return signInfo;
        }else {
            return null;
        }
    }

    /**
     * With jsonObject true the data comes from the nested saftAuthInfo object. idCardStatus is the
     * gate: absent or negative returns null, so a non-null AuthInfo always carries a real
     * idCardStatus in value2.
     */
    public static AuthInfo parseAuth(JSONObject parent, boolean jsonObject){
        if(parent == null)
            return null;

        if(jsonObject){
            parent = JsonUtils.getJsonObject(parent, "saftAuthInfo");
            if(parent == null){
                return null;
            }
        }

        int idCardStatus =  JsonUtils.getIntegerOr(parent, "idCardStatus", -1);
        if(idCardStatus< 0)
            return null;

        AuthInfo info = new AuthInfo();
        info.value2 = idCardStatus;
        info.value3 = JsonUtils.getIntegerOr(parent, "aliAuthStatus", 0);
        // aliAuthStatus 3 is folded into 2, so value3 never holds 3; realUserlStatus gets the same
        // folding into value11 below.
        if(info.value3 == 3){
            info.value3 = 2;
        }
        info.value4 = JsonUtils.getIntegerOr(parent, "videoAuthStatus", 0);
        info.value5 = JsonUtils.getIntegerOr(parent, "weiXinBindStatus", 0);
        info.value6 = JsonUtils.getIntegerOr(parent, "weiboBindStatus", 0);
        info.value11 = JsonUtils.getIntegerOr(parent, "realUserlStatus", 0);
        info.value14 = JsonUtils.getIntegerOr(parent, "sysUserlStatus", 0);
        if(info.value11 == 3){
            info.value11 = 2;
        }
        info.value10 = JsonUtils.getIntegerOr(parent, "phoneStatus", 0);
        info.data3 = JsonUtils.getStringOr(parent, "bindPhone", null);
        // 有绑定手机号时视为已绑定
        if(info.value10 == 0 && !TextUtils.isEmpty(info.data3)){
            info.value10 = 1;
        }
        info.data4 = JsonUtils.getStringOr(parent, "bindEmail", null);
        info.data5 = JsonUtils.getStringOr(parent, "fullName", null);
        info.data6 = JsonUtils.getStringOr(parent, "idCard", null);
        info.data7 = JsonUtils.getStringOr(parent, "aliAuthCode", null);
        info.data8 = JsonUtils.getStringOr(parent, "videoAuthMediaUrl", null);
        info.value7 = JsonUtils.getLongOr(parent, "videoAuthAt", 0L);
        // moneyCipherStatus and voiceSignStatus default to -1 rather than 0, keeping an absent key
        // apart from a zero status.
        info.value15 = JsonUtils.getIntegerOr(parent, "moneyCipherStatus", -1);
        // 取得时间
        info.updateTime = System.currentTimeMillis();
        // spreadUid
        info.value13 = JsonUtils.getString(parent, "spreadUid");
        // 语音签名认证
        info.value9 = JsonUtils.getIntegerOr(parent, "voiceSignStatus", -1);

        return info;
    }

    /**
     * Returns settings only when vipGrade is non-negative; fillVip repeats the same check, so it
     * always fills the object on this path.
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

    /**
     * Fills in place and returns true only when both arguments exist and vipGrade is non-negative;
     * otherwise callSettings is unchanged. vipGrade goes to flag, vipLevel to level, vipYear equal
     * to 1 sets visible, and vipStatus defaults to -1 in mode.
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
     * JSON解析 公共接口
     * UserInfo
     */
    public static void fillUserInfo(UserProfile info, JSONObject json) {
        // Fills the shared UserProfile fields from a flat user object; a null json or info does
        // nothing. The pairing headerUrl to nickname, sex to memberType, level to gender and
        // expValue to level is repeated in fillUserProfile and in UserParser, so a changed key
        // must be mirrored there. privacy ends null when vipGrade is missing.
        if (json != null && info != null) {
            info.timestamp = JsonUtils.getLongOr(json, "uid", 0L);
            // the readers of a post's, comment's or gift's user take its uid as userId too
            info.userId = info.timestamp;
            info.name = JsonUtils.getStringOr(json, "nickName", "").trim();
            info.nickname = JsonUtils.getStringOr(json, "headerUrl", "");

            info.memberType = JsonUtils.getIntegerOr(json, "sex", 0);
            info.gender = JsonUtils.getIntegerOr(json, "level", -1);
            info.level = JsonUtils.getIntegerOr(json, "expValue", -1);

            info.birthday = JsonUtils.getString(json, "birthday");
            info.verifyStatus = JsonUtils.getIntegerOr(json, "realStatus", 0);
            info.rank = JsonUtils.getIntegerOr(json, "sysAuth", 0);

            info.membershipDays = JsonUtils.getIntegerOr(json, "payNum", 0);
            info.hideFlag = JsonUtils.getIntegerOr(json, "userQuality", -1);
            info.onlineFlag = JsonUtils.getIntegerOr(json, "beeCome", 0);
            info.viewCount = JsonUtils.getIntegerOr(json, "onlineStatus", 0);
            info.lastActiveAt = JsonUtils.getLongOr(json, "loginAt", 0L);

            info.privacy = parseVip(json);
        }
    }

    /**
     * Fills a full UserDetail from a profile response: profile-only fields, the same base fields
     * fillUserInfo sets, and parsed sub-objects for chat price, relation, signature and VIP.
     * enabled is reset to false on every call; null json or info leaves the object untouched.
     */
    public static void fillUserProfile(UserDetail info, JSONObject json) {
        if (json != null && info != null) {
            info.enabled = false;

            // 生日
            info.birthday = JsonUtils.getStringOr(json, "birthday", "");
            info.likeCount = JsonUtils.getIntegerOr(json, "activeValue", 0);
            // knowValue, wealthValue and charmValue are divided by 100 before storing; for example
            // charmValue 12345 becomes 123.45 in distance.
            info.longitude = JsonUtils.getDoubleOr(json, "knowValue", 0d) / 100d;
            info.latitude = JsonUtils.getDoubleOr(json, "wealthValue", 0d) / 100d;
            info.distance = JsonUtils.getDoubleOr(json, "charmValue", 0d) / 100d;
            info.posts = JsonUtils.getIntegerOr(json, "giftNum", 0);
            info.follows = JsonUtils.getIntegerOr(json, "praiseNum", 0);
            info.fans = JsonUtils.getIntegerOr(json, "fansNum", 0);
            info.coins = JsonUtils.getIntegerOr(json, "followNum", 0);
            info.score = JsonUtils.getIntegerOr(json, "topicNum", 0);
            info.followState = JsonUtils.getIntegerOr(json, "edu", -1);
            // 年龄
            info.sortOrder = JsonUtils.getIntegerOr(json, "age", 0);
            info.backgroundUrl = JsonUtils.getString(json, "cnstellatory");
            // 实名认证
            info.verifyStatus = JsonUtils.getIntegerOr(json, "realStatus", 0);
            // 系统认证
            info.rank = JsonUtils.getIntegerOr(json, "sysAuth", 0);
            // 聊天价格
            info.chatPrice = parseTalkStatus(json);
            // Only parseRelation steps into a nested object (userRelation); the other sub-parsers
            // read this flat object directly.
            info.relation = parseRelation(json, true);
            // 自我介绍
            info.voice = parseUserSign(json);
            // A CpInfo is always created, holding cpStatus (default 0), so privilege is never null
            // after this method.
            CpInfo cp = new CpInfo();
            cp.status = JsonUtils.getIntegerOr(json, "cpStatus", 0);
            info.privilege = cp;
            info.visitCount = JsonUtils.getIntegerOr(json, "shareNum", 0);
            info.membershipDays = JsonUtils.getIntegerOr(json, "payNum", 0);
            info.lastScore = JsonUtils.getIntegerOr(json, "userState", -10);

            info.unreadCount = JsonUtils.getIntegerOr(json, "chatCharge", 0);
            // The base fields below repeat fillUserInfo's, except that userQuality goes to
            // weekRank instead of hideFlag.
            info.timestamp = JsonUtils.getLongOr(json, "uid", 0L);
            // the readers of a post's, comment's or gift's user take its uid as userId too
            info.userId = info.timestamp;
            info.name = JsonUtils.getStringOr(json, "nickName", "").trim();
            info.nickname = JsonUtils.getStringOr(json, "headerUrl", "");

            info.memberType = JsonUtils.getIntegerOr(json, "sex", 0);
            info.gender = JsonUtils.getIntegerOr(json, "level", -1);
            info.level = JsonUtils.getIntegerOr(json, "expValue", -1);

            // This second read replaces the empty-string default set above with getString's result
            // for the same key.
            info.birthday = JsonUtils.getString(json, "birthday");
            info.verifyStatus = JsonUtils.getIntegerOr(json, "realStatus", 0);
            info.rank = JsonUtils.getIntegerOr(json, "sysAuth", 0);

            info.membershipDays = JsonUtils.getIntegerOr(json, "payNum", 0);
            info.weekRank = JsonUtils.getIntegerOr(json, "userQuality", -1);
            info.onlineFlag = JsonUtils.getIntegerOr(json, "beeCome", 0);
            info.viewCount = JsonUtils.getIntegerOr(json, "onlineStatus", 0);
            info.lastActiveAt = JsonUtils.getLongOr(json, "loginAt", 0L);

            info.privacy = parseVip(json);
        }
    }

    /**
     * Reads the JSON held in extraText; messageData must not be null. Nothing changes unless
     * extraText parses and the nested result object yields a UserInfo2 with status 1; then the
     * message gets callState 116, the notice type in retryCount, the UserInfo2 in extraObject, the
     * info's uid in lastPosition and a display text in mediaUrl.
     */
    public static void parseChatMessageBody(ChatMessageData messageData) {
        JSONObject json = JsonUtils.parseJsonObject(messageData.extraText);
        if (json != null) {
            JSONObject result = JsonUtils.getJsonObject(json, "result");
            int type = JsonUtils.getIntegerOr(json, "type", 0);
            UserInfo2 info = new UserInfo2(result);
            if (info.status == 1) {
                messageData.callState = 116;
                messageData.retryCount = type;
                messageData.extraObject = info;
                // An empty or missing message is replaced by the localized string resource
                // chating_item_follow_ta_look_you.
                messageData.mediaUrl = StringUtils.isEmptySafe(info.message) ?
                        UiUtils.getString(R.string.chating_item_follow_ta_look_you)
                        : info.message;
                messageData.lastPosition = info.uid;
            }
        }
    }
}
