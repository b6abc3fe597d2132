package com.torleto.client.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.Version;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.platform.libs.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own choices kept in the user's settings: the list filters per filter dialog type,
 * the personality tags picked for searching, and the call and chat price tiers the server offers.
 */
public class AccountManager {

    /** Keeps the conditions a filter dialog of that type applied, as MatchCondition.toString(). */
    public static boolean recordAction(int type, String conditionJson) {
        return UserTipsPrefs.putString("match_condition_" + type, conditionJson);
    }

    /** The conditions stored for the dialog type, or the defaults (any sex, any age) when none were applied. */
    public static MatchCondition loadMatchCondition(int type) {
        JSONObject json = JsonUtils.parseJsonObject(UserTipsPrefs.getString("match_condition_" + type, null));
        if (json == null) {
            json = new JSONObject();
        }
        MatchCondition condition = new MatchCondition();
        condition.setRaldedorNum(JsonUtils.getLongOr(json, "m_douchatNum", 0));
        condition.setSex(JsonUtils.getIntegerOr(json, "m_sex", -1));
        condition.ageMin = JsonUtils.getIntegerOr(json, "m_ageS", 0);
        condition.ageMax = JsonUtils.getIntegerOr(json, "m_ageE", 0);
        condition.chatType = JsonUtils.getIntegerOr(json, "m_chatType", 0);
        condition.vip = JsonUtils.getIntegerOr(json, "m_isVip", 0);
        condition.auth = JsonUtils.getIntegerOr(json, "m_auth", 0);
        condition.realAuth = JsonUtils.getIntegerOr(json, "m_realAuth", 0);
        condition.lbsAt = JsonUtils.getIntegerOr(json, "m_lbsAt", 3);
        condition.areaId = JsonUtils.getIntegerOr(json, "m_areaId", 0);
        return condition;
    }

    public static MatchCondition getMatchCondition(int type) {
        return loadMatchCondition(type);
    }

    public static MatchCondition getAccountFilter(int type) {
        return loadMatchCondition(type);
    }

    public static boolean savePersonalityTags(List<UserPersonalityTagInfo> tags) {
        return UserTipsPrefs.putString("personality_tags", JsonUtils.toJsonString(tags));
    }

    public static List<UserPersonalityTagInfo> loadPersonalityTags() {
        return JsonUtils.parseList(UserTipsPrefs.getString("personality_tags", null), UserPersonalityTagInfo.class);
    }

    public static List<UserPersonalityTagInfo> loadTagList() {
        return loadPersonalityTags();
    }

    /** The three price arrays of the voice call, video call and chat settings. */
    public static boolean saveChatPrices(String voiceJson, String videoJson, String chatJson) {
        UserTipsPrefs.putString("price_tiers_1", voiceJson);
        UserTipsPrefs.putString("price_tiers_2", videoJson);
        return UserTipsPrefs.putString("price_tiers_3", chatJson);
    }

    /**
     * The tiers of type 1 (voice), 2 (video) or 3 (chat): major is the "price", minor the
     * "level" it needs and patch the VIP "grade" that may also choose it.
     */
    public static List<Version> getPriceTiers(int type) {
        List<Version> tiers = new ArrayList<>();
        JSONArray array = JsonUtils.parseJsonArray(UserTipsPrefs.getString("price_tiers_" + type, null));
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                Version tier = new Version();
                tier.setMajor(JsonUtils.getIntegerOr(item, "price", 0));
                tier.setMinor(JsonUtils.getIntegerOr(item, "level", 0));
                tier.setPatch(JsonUtils.getIntegerOr(item, "grade", 0));
                tiers.add(tier);
            }
        }
        return tiers;
    }
}
