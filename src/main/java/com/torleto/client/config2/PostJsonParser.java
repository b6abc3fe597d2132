/*
 * Turns post JSON into Stats models, using Stats' general-purpose fields to hold post data. For
 * example, the post id goes into createTime and the author uid into updateTime. parsePostDetail
 * does the work and the other entry points wrap it: two of them also copy "address" into remark,
 * and parsePostListResult reports a page through an EventMessage. Parsing has side effects outside
 * the model. A pinned post's id is saved in UserTipsPrefs, each author profile is put into
 * ChatCache, and list results are registered in BasicStores' value store.
 */
package com.torleto.client.config2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.feed.StatsPage;
import com.torleto.client.model.media.MediaBase;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.vip.ChatCache;
import com.torleto.jtycore.R;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class PostJsonParser {
    /**
     * Returns null for null input or a rejected post. Otherwise it returns the filled Stats.
     */
    public static Stats parsePost(JSONObject jsonObject) {
        if (jsonObject != null) {
            Stats entry = new Stats();
            if (parsePostWrapper(jsonObject, entry)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Delegates to parsePostDetail with no further fields.
     */
    public static boolean parsePostWrapper(JSONObject jsonObject, Stats entry) {
        if (parsePostDetail(jsonObject, entry)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only for null arguments. Absent numeric keys become 0, except status, which
     * becomes 1 in flagC. createTime holds the post id and is the key used by the pinned-id
     * preference and the value store.
     */
    public static boolean parsePostDetail(JSONObject jsonObject, Stats entry) {
        if (jsonObject == null || entry == null) {
            return false;
        }
        entry.createTime = JsonUtils.getLongOr(jsonObject, "id", 0L);
        entry.updateTime = JsonUtils.getLongOr(jsonObject, "uid", 0L);
        entry.startTime = JsonUtils.getLongOr(jsonObject, "bType", 0L);
        entry.name = JsonUtils.getStringOr(jsonObject, "content", "");
        entry.description = JsonUtils.getStringOr(jsonObject, "resume", "");
        entry.score = JsonUtils.getIntegerOr(jsonObject, "commentNum", 0);
        entry.count = JsonUtils.getIntegerOr(jsonObject, "praiseNum", 0);
        entry.rank = JsonUtils.getIntegerOr(jsonObject, "collectionNum", 0);
        entry.level = JsonUtils.getIntegerOr(jsonObject, "isVote", 0);
        entry.maxValue = JsonUtils.getIntegerOr(jsonObject, "isFine", 0);
        entry.minValue = JsonUtils.getIntegerOr(jsonObject, "isTop", 0);
        entry.used = JsonUtils.getIntegerOr(jsonObject, "isHot", 0);
        entry.left = JsonUtils.getIntegerOr(jsonObject, "isRecomm", 0);
        entry.endTime = JsonUtils.getLongOr(jsonObject, "updateAt", 0L);
        entry.expireTime = JsonUtils.getLongOr(jsonObject, "createAt", 0L);
        entry.nickname = JsonUtils.getString(jsonObject, "location");
        // "la" and "lo" default to 200 here when absent, rather than 0.
        entry.ratio = JsonUtils.getDoubleOr(jsonObject, "la", 200f);
        entry.rate = JsonUtils.getDoubleOr(jsonObject, "lo", 200f);
        entry.flagA = JsonUtils.getIntegerOr(jsonObject, "isUserTop", 0);
        entry.flagB = JsonUtils.getIntegerOr(jsonObject, "isAnonym", 0);
        entry.flagC = JsonUtils.getIntegerOr(jsonObject, "status", 1);

        // --------保存用户置顶动态---------
        if (entry.flagA == 1) {    //表示该动态为用户置顶
            UserTipsPrefs.setDynamicSetTopId(entry.createTime);    //保存该置顶动态Id
        }
        final JSONArray voteList = JsonUtils.getJsonArray(jsonObject, "voteList");
        // parseVoteList accepts a null or empty array and then leaves tags untouched.
        parseVoteList(voteList, entry);
        JSONObject userInfo = JsonUtils.getJsonObject(jsonObject, "userInfo");

        // A profile is always created and cached, even when "userInfo" is absent. Every parsed
        // post therefore writes to ChatCache.
        entry.target = new UserProfile();
        UserDetailParser.fillUserInfo(entry.target, userInfo);
        ChatCache.getInstance().putUserProfile(entry.target);
        JSONArray imageArray = JsonUtils.getJsonArray(jsonObject, "imageList");
        // goods is replaced only for a non-empty "imageList". An image that throws JSONException
        // is logged and skipped.
        if (imageArray != null && imageArray.size() > 0) {
            entry.goods = new ArrayList<>();
            final int count = imageArray.size();
            for (int index = 0; index < count; index++) {
                MediaBase image = new MediaBase();
                try {
                    if (parseImage(JsonUtils.getJsonObjectAt(imageArray, index), image)) {
                        entry.goods.add(image);
                    }
                } catch (JSONException e) {
                    AppLogs.logException(e);
                }
            }
        }
        JSONArray mediaInfo = JsonUtils.getJsonArray(jsonObject, "mediaInfo");
        // rewards is filled the same way from "mediaInfo", with each element parsed by parseMedia.
        if (mediaInfo != null && mediaInfo.size() > 0) {
            entry.rewards = new ArrayList<>();
            final int count = mediaInfo.size();
            for (int index = 0; index < count; index++) {
                MediaBase image = new MediaBase();
                try {
                    if (parseMedia(JsonUtils.getJsonObjectAt(mediaInfo, index), image)) {
                        entry.rewards.add(image);
                    }
                } catch (JSONException e) {
                    AppLogs.logException(e);
                }
            }
        }


        return true;
    }

    /**
     * Maps "text" to label and "count" to index, defaulting to an empty string and 0.
     */
    public static boolean parseVoteOption(JSONObject jsonObject, ListEntry entry) {
        if (entry == null || jsonObject == null) {
            return false;
        }
        entry.label = JsonUtils.getStringOr(jsonObject, "text", "");
        entry.index = JsonUtils.getIntegerOr(jsonObject, "count", 0);
        return true;
    }

    public static boolean parseImage(JSONObject jsonObject, MediaBase image) {
        if (image == null || jsonObject == null) {
            return false;
        }
        // A missing url becomes an empty string, not null.
        image.url = JsonUtils.getStringOr(jsonObject, "url", "");
        // size is sent as "width*height"
        final String whValue = JsonUtils.getStringOr(jsonObject, "wh", "");
        // An empty "wh" splits into a single empty string, so both sides end up 0.
        final String[] result = whValue.split("\\*");
        // Each side is parsed as a double and truncated, so "720.9*1280" gives 720 by 1280; a side
        // that is missing or cannot be parsed becomes 0.
        image.width = (int) StringUtils.parseDoubleOr(result[0], 0);
        image.height = result.length > 1 ? (int) StringUtils.parseDoubleOr(result[1], 0) : 0;
        return true;
    }

    /**
     * Only media type "1" is treated as sized: its "wh" is read the same way as in parseImage. Any
     * other type, including the empty default, reads "d" as a duration that defaults to 0.
     */
    public static boolean parseMedia(JSONObject jsonObject, MediaBase image) {
        if (image == null || jsonObject == null) {
            return false;
        }
        image.url = JsonUtils.getStringOr(jsonObject, "url", "");
        image.mediaType = JsonUtils.getStringOr(jsonObject, "t", "");
        if (image.mediaType.equals("1")) {
            final String whValue = JsonUtils.getStringOr(jsonObject, "wh", "");
            final String[] result = whValue.split("\\*");
            image.width = (int) StringUtils.parseDoubleOr(result[0], 0);
            image.height = result.length > 1 ? (int) StringUtils.parseDoubleOr(result[1], 0) : 0;
        } else {
            image.duration = JsonUtils.getLongOr(jsonObject, "d", 0L);
        }
        return true;
    }

    /**
     * Leaves tags untouched for a null or empty array. Each parsed option's vote count is summed
     * into total, so counts 4 and 6 leave both options with a level of 10.
     */
    public static void parseVoteList(JSONArray array, Stats detail) {
        if (array != null && array.size() > 0) {
            detail.tags = new ArrayList<>();
            int total = 0;
            final int count = array.size();
            for (int index = 0; index < count; index++) {
                ListEntry entry = new ListEntry();
                try {
                    if (parseVoteOption(JsonUtils.getJsonObjectAt(array, index), entry)) {
                        detail.tags.add(entry);
                        total += entry.index;
                    }
                } catch (JSONException e) {
                    AppLogs.logException(e);
                }
            }
            // every option keeps the total vote count of the poll
            for (ListEntry entry : detail.tags) {
                entry.level = total;
            }
        }
    }

    /**
     * After the core fields, stores "address" in remark, defaulting to an empty string. It returns
     * false for null input.
     */
    public static boolean parsePostWithAddress(JSONObject jsonObject, Stats entry) {
        if (jsonObject == null) {
            return false;
        }
        if (parsePostDetail(jsonObject, entry)) {
            entry.remark = JsonUtils.getStringOr(jsonObject, "address", "");
            return true;
        }
        return false;
    }

    /**
     * Uses the same outcome protocol as the coterie list parsers. A missing response gives the
     * generic network error, a disabled one passes jsonText through, and a failed one goes through
     * dispatchEventMessage. Parse errors and a null result fall through to the network error with
     * the response code.
     */
    public static boolean parsePostListResult(EventMessage message, ApiResponse response, boolean fromBegin) {
        if (response == null) {
            message.setSecond(UiUtils.getString(R.string.http_network_error));
            message.setFirst(false);
            return false;
        }
        if (!response.enabled) {
            message.setFirst(false);
            message.setThird(response.getCode());
            message.setSecond(response.jsonText);
            return false;
        }

        if (!response.isSuccess()) {
            JsonModelParser.dispatchEventMessage(response);
            message.setFirst(false);
            message.setThird(response.getCode());
            message.setSecond(response.getErrorMessage());
            return false;
        }

        try {
            JSONObject jo = response.getResult();
            if (jo != null) {
                StatsPage model = new StatsPage();
                model.items = new ArrayList<>();
                JSONObject pi = JsonUtils.getJsonObject(jo, "reckon");
                // fromBegin is inverted before it reaches parsePageInfo, so a first page passes
                // false.
                model.info = JsonModelParser.parsePageInfo(pi, !fromBegin);
                JSONArray ja = JsonUtils.getJsonArray(jo, "list");
                if (ja != null) {
                    final int size = ja.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject cd = JsonUtils.getJsonObjectAt(ja, i);
                        Stats post = new Stats();
                        // Elements are unwrapped from "paperList" before parsing, and rejected
                        // ones are left out of items.
                        if (parsePaperPostItem(cd, post)) {
                            model.items.add(post);
                            // Each kept post is registered under its id (createTime) with rank,
                            // which holds "collectionNum", and is then marked locked.
                            BasicStores.getValueStore().setLevel(post.createTime, post.rank, false);
                            BasicStores.getValueStore().setLocked(post.createTime, true);
                        }
                    }
                }
                message.setSecond(model);
                message.setFirst(true);
                return true;
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        message.setSecond(UiUtils.getString(R.string.http_network_error));
        message.setThird(response.getCode());
        message.setFirst(false);
        return false;
    }

    /**
     * Parses the nested "paperList" object and copies its "address" into remark. When the nested
     * object is absent, parsePostDetail gets null and the entry is rejected.
     */
    public static boolean parsePaperPostItem(JSONObject jsonObject, Stats entry) {
        jsonObject = jsonObject.getJSONObject("paperList");
        if (parsePostDetail(jsonObject, entry)) {
            entry.remark = JsonUtils.getStringOr(jsonObject, "address", "");
            return true;
        }
        return false;
    }

}
