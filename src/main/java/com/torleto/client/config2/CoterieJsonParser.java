/*
 * Turns server JSON about coteries and their topic items into model objects, and reports list
 * results through an EventMessage. Each result method writes its outcome the same way: the first
 * slot gets a success flag, the second gets the payload or error text, and the third gets the
 * response code when there is one. The methods check the response in order: missing, then
 * disabled, then unsuccessful. They then read page info from "reckon" and parse each element of
 * "list". Topic items are built in layers: parseTopicCore fills the base fields, votes and author.
 * parseTopicDetail and parseTopicSummary then add the address, covers and the embedded
 * "topicInfo", which goes through createCoterie and parseCoterieItem.
 */
package com.torleto.client.config2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.item.ItemPage;
import com.torleto.client.model.item.ItemSet;
import com.torleto.client.model.item.entity.CycleStats;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.ItemDetailList;
import com.torleto.client.model.item.entity.ItemEntry;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.user.UserProfile;
import com.torleto.jtycore.R;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class CoterieJsonParser {
    /**
     * The second slot of the message ends up holding either an ItemPage or an error string. Unlike
     * parsePaperPageResult, this method always passes true to parsePageInfo. It also unwraps each
     * element through parsePaperItem and records every kept item in the level store.
     */
    public static boolean parsePaperListResult(EventMessage message, ApiResponse response) {
        // No response at all gets the generic network error text and no code in the third slot.
        if (response == null) {
            message.setSecond(UiUtils.getString(R.string.http_network_error));
            message.setFirst(false);
            return false;
        }
        // A disabled response passes its raw jsonText through as the message text.
        if (!response.enabled) {
            message.setFirst(false);
            message.setThird(response.getCode());
            message.setSecond(response.jsonText);
            return false;
        }

        if (!response.isSuccess()) {
            // The response is handed to dispatchEventMessage before the message is filled, so any
            // shared handling runs for every failed call here.
            JsonModelParser.dispatchEventMessage(response);
            message.setFirst(false);
            message.setThird(response.getCode());
            message.setSecond(response.getErrorMessage());
            return false;
        }
        // An exception thrown while parsing is logged and then drops to the generic network error
        // below, with the response code. A null result takes the same path.
        try {
            JSONObject jo = response.getResult();
            if (jo != null) {
                ItemPage itemSet = new ItemPage();
                itemSet.items = new ArrayList<>();
                JSONObject pi = JsonUtils.getJsonObject(jo, "reckon");
                // The flag is true no matter which page was requested, whereas the page variant
                // derives it from fromBegin.
                itemSet.info = JsonModelParser.parsePageInfo(pi, true);
                JSONArray ja = JsonUtils.getJsonArray(jo, "list");
                if (ja != null) {
                    final int size = ja.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject cd = JsonUtils.getJsonObjectAt(ja, i);
                        ItemDetail paper = new ItemDetail();
                        // Entries that fail to parse are dropped silently, so items can be shorter
                        // than "list". For example, 10 elements with 2 rejected give 8 items.
                        if (parsePaperItem(cd, paper)) {
                            itemSet.items.add(paper);
                            // Only items that were kept are marked locked, keyed by their parsed
                            // id.
                            StoreHolder.getLevelStore().setLocked(paper.id, true);
                        }
                    }
                }
                message.setSecond(itemSet);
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
     * Each element carries its topic inside a nested "paperList" object, and only that nested
     * object is parsed. When the nested object is absent, parseTopicCore receives null and the
     * entry is rejected.
     */
    public static boolean parsePaperItem(JSONObject jsonObject, ItemDetail paper) {
        jsonObject = jsonObject.getJSONObject("paperList");
        if (parseTopicDetail(jsonObject, paper)) {
            return true;
        }
        return false;
    }

    /**
     * This follows the same outcome protocol as parsePaperListResult with three differences.
     * Failures skip dispatchEventMessage, elements are parsed directly without the "paperList"
     * unwrap, and nothing is written to the level store.
     */
    public static boolean parsePaperPageResult(EventMessage message, ApiResponse response, boolean fromBegin) {
        if (response == null) {
            message.setSecond(UiUtils.getString(R.string.http_network_error));
            message.setFirst(false);
            return false;
        }
        if (!response.enabled) {
            message.setFirst(false);
            message.setSecond(response.jsonText);
            message.setThird(response.getCode());
            message.setSecond(response.jsonText);
            return false;
        }

        if (!response.isSuccess()) {
            message.setFirst(false);
            message.setSecond(response.getErrorMessage());
            message.setThird(response.getCode());
            message.setSecond(response.getErrorMessage());
            return false;
        }

        try {
            JSONObject jo = response.getResult();
            if (jo != null) {
                ItemPage itemSet = new ItemPage();
                itemSet.items = new ArrayList<>();
                JSONObject pi = JsonUtils.getJsonObject(jo, "reckon");
                // Passing the inverse of fromBegin means a first-page request sends false and a
                // later page sends true.
                itemSet.info = JsonModelParser.parsePageInfo(pi, !fromBegin);
                JSONArray ja = JsonUtils.getJsonArray(jo, "list");
                if (ja != null) {
                    final int size = ja.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject cd = JsonUtils.getJsonObjectAt(ja, i);
                        ItemDetail paper = new ItemDetail();
                        if (parseTopicDetail(cd, paper)) {
                            itemSet.items.add(paper);
                        }
                    }
                }
                message.setSecond(itemSet);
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
     * Returns null only for a null result. Otherwise it returns an ItemSet whose items list is
     * never null but may be empty when "list" is missing. parseCoterieItem rejects only null
     * elements, so every non-null element becomes a TopicInfo.
     */
    public static ItemSet parseCoterieList(JSONObject result, boolean fromBegin) {
        if (result == null) {
            return null;
        }
        ItemSet itemSet = new ItemSet();
        itemSet.items = new ArrayList<>();
        JSONObject pi = JsonUtils.getJsonObject(result, "reckon");
        itemSet.info = JsonModelParser.parsePageInfo(pi, !fromBegin);
        JSONArray ja = JsonUtils.getJsonArray(result, "list");
        if (ja != null) {
            final int size = ja.size();
            for (int i = 0; i < size; i++) {
                JSONObject cd = JsonUtils.getJsonObjectAt(ja, i);
                TopicInfo coterie = new TopicInfo();
                if (parseCoterieItem(cd, coterie)) {
                    itemSet.items.add(coterie);
                }
            }
        }
        return itemSet;
    }

    /**
     * Returns null for null input or a rejected topic. Otherwise it returns a fully parsed
     * ItemDetail.
     */
    public static ItemDetail parseTopic(JSONObject json) {
        if (json == null) return null;
        ItemDetail paper = new ItemDetail();
        if (parseTopicDetail(json, paper)) {
            return paper;
        }
        return null;
    }

    /**
     * Builds a full topic on top of parseTopicCore. Covers are replaced only when "coverList" is
     * present, so without it the field keeps whatever the ItemDetail already held. The author
     * profile is rebuilt from "userInfo" and reconciled with uid again after the core pass.
     */
    public static boolean parseTopicDetail(JSONObject json, ItemDetail value) {
        if (parseTopicCore(json, value)) {
            value.address = JsonUtils.getStringOr(json, "address", "");
            JSONArray coverList = JsonUtils.getJsonArray(json, "coverList");
            if (coverList != null) {
                value.covers = new ArrayList<>();
                parseCoverList(value, coverList);
            }
            value.price = new UserProfile();
            UserDetailParser.fillUserInfo(value.price, JsonUtils.getJsonObject(json, "userInfo"));
            // The uid and the profile timestamp are made to agree. If the profile timestamp is 0
            // or negative, it takes the topic's uid: uid 42 with timestamp 0 gives a timestamp of
            // 42. Otherwise the topic's uid is overwritten: uid 42 with timestamp 57 leaves uid at
            // 57.
            if (value.price.timestamp <= 0) {
                value.price.timestamp = value.uid;
            } else {
                value.uid = value.price.timestamp;
            }
            JSONObject topicInfo = JsonUtils.getJsonObject(json, "topicInfo");
            // meta is null when "topicInfo" is absent, because createCoterie returns null for null
            // input.
            value.meta = createCoterie(topicInfo);
            return true;
        }
        return false;
    }

    /**
     * This matches parseTopicDetail except that it keeps the author profile set by parseTopicCore
     * instead of rebuilding it. It also checks for null input first.
     */
    public static boolean parseTopicSummary(JSONObject json, ItemDetail value) {
        if (json == null) {
            return false;
        }
        if (parseTopicCore(json, value)) {
            value.address = JsonUtils.getStringOr(json, "address", "");
            JSONArray coverList = JsonUtils.getJsonArray(json, "coverList");
            if (coverList != null) {
                value.covers = new ArrayList<>();
                parseCoverList(value, coverList);
            }
            JSONObject topicInfo = JsonUtils.getJsonObject(json, "topicInfo");
            value.meta = createCoterie(topicInfo);
            return true;
        }
        return false;
    }

    /**
     * Appends to detail.covers, so the caller must create that list beforehand, as both topic
     * parsers do. A JSONException on one element is logged and that element skipped, and the
     * remaining covers are still read.
     */
    public static void parseCoverList(ItemDetail detail, JSONArray array) {
        final int count = array.size();
        for (int index = 0; index < count; index++) {
            try {
                String url = array.getString(index);
                detail.covers.add(url);
            } catch (JSONException e) {
                AppLogs.logException(e);
            }
        }
    }

    /**
     * Returns false only for null arguments. Missing keys give an id of 0 and an empty name.
     */
    public static boolean parseSimpleItem(JSONObject jsonObject, ItemEntry item) {
        if (jsonObject == null || item == null) {
            return false;
        }
        item.id = JsonUtils.getLongOr(jsonObject, "id", 0L);
        item.name = JsonUtils.getStringOr(jsonObject, "title", "");
        return true;
    }

    /**
     * Fills the shared coterie fields first, and returns false if that step rejects the input.
     * "topList" entries go through parseTopicCore only, so they get no address, covers or meta.
     * details and prices are replaced only when their arrays are present.
     */
    public static boolean parseCoterieDetail(JSONObject jo, ItemDetailList detail) {
        if (parseCoterieItem(jo, detail)) {
            detail.isFollow = JsonUtils.getIntegerOr(jo, "isFollow", 0);
            JSONArray ja = JsonUtils.getJsonArray(jo, "topList");
            if (ja != null) {
                detail.details = new ArrayList<>();
                final int size = ja.size();
                for (int i = 0; i < size; i++) {
                    JSONObject cd = JsonUtils.getJsonObjectAt(ja, i);
                    ItemDetail idd = new ItemDetail();
                    if (parseTopicCore(cd, idd)) {
                        detail.details.add(idd);
                    }
                }
            }
            ja = JsonUtils.getJsonArray(jo, "hotUserList");
            if (ja != null) {
                detail.prices = new ArrayList<>();
                final int size = ja.size();
                for (int i = 0; i < size; i++) {
                    JSONObject jd = JsonUtils.getJsonObjectAt(ja, i);
                    UserProfile user = new UserProfile();
                    // Each "hotUserList" element is filled and added without a validity check, so
                    // prices holds one profile per array element.
                    UserDetailParser.fillUserInfo(user, jd);
                    detail.prices.add(user);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rejects only null arguments. Any missing key falls back to 0 or an empty string, so a
     * non-null empty object still yields an entry with id 0.
     */
    public static boolean parseCoterieItem(JSONObject coterie, TopicInfo entry) {
        if (coterie == null || entry == null) {
            return false;
        }
        entry.id = JsonUtils.getLongOr(coterie, "id", 0L);
        entry.coterieId = JsonUtils.getLongOr(coterie, "coterieId", 0L);
        entry.title = JsonUtils.getStringOr(coterie, "title", "");
        entry.resume = JsonUtils.getStringOr(coterie, "resume", "");
        entry.icoUrl = JsonUtils.getStringOr(coterie, "icoUrl", "");
        entry.coterieId = JsonUtils.getLongOr(coterie, "coterieId", 0L);
        entry.icoUrl = JsonUtils.getStringOr(coterie, "icoUrl", "");
        entry.followNum = JsonUtils.getIntegerOr(coterie, "followNum", 0);
        entry.collectionNum = JsonUtils.getIntegerOr(coterie, "collectionNum", 0);
        entry.fineNum = JsonUtils.getIntegerOr(coterie, "fineNum", 0);
        entry.paperNum = JsonUtils.getIntegerOr(coterie, "paperNum", 0);
        entry.isTop = JsonUtils.getIntegerOr(coterie, "isTop", 0);
        entry.isRecomm = JsonUtils.getIntegerOr(coterie, "isRecomm", 0);
        entry.coverUrl = JsonUtils.getStringOr(coterie, "coverUrl", "");
        entry.updateAt = JsonUtils.getLongOr(coterie, "updateAt", 0L);
        entry.createAt = JsonUtils.getLongOr(coterie, "createAt", 0L);
        // status defaults to 1 when absent, not 0 like the other numeric fields.
        entry.status = JsonUtils.getIntegerOr(coterie, "status", 1);
        return true;
    }

    /**
     * Returns null when the input is null or rejected, so callers can assign the result straight
     * to an optional field.
     */
    public static TopicInfo createCoterie(JSONObject coterie) {
        if (coterie == null) {
            return null;
        }
        TopicInfo entry = new TopicInfo();
        if (parseCoterieItem(coterie, entry)) {
            return entry;
        }
        return null;
    }

    /**
     * Rejects only null arguments, and every other field falls back to a default. The location
     * fields "la" and "lo" default to 0.0 here.
     */
    public static boolean parseTopicCore(JSONObject jsonObject, ItemDetail item) {
        if (jsonObject == null || item == null) {
            return false;
        }
        item.id = JsonUtils.getLongOr(jsonObject, "id", 0L);
        item.uid = JsonUtils.getLongOr(jsonObject, "uid", 0L);

        item.title = JsonUtils.getStringOr(jsonObject, "title", "");
        item.topicId = JsonUtils.getLongOr(jsonObject, "topicId", 0L);
        item.resume = JsonUtils.getStringOr(jsonObject, "resume", "");
        item.videoUrl = JsonUtils.getStringOr(jsonObject, "videoUrl", "");
        item.soundUrl = JsonUtils.getStringOr(jsonObject, "soundUrl", "");
        item.commentNum = JsonUtils.getIntegerOr(jsonObject, "commentNum", 0);
        item.praiseNum = JsonUtils.getIntegerOr(jsonObject, "praiseNum", 0);
        item.collectionNum = JsonUtils.getIntegerOr(jsonObject, "collectionNum", 0);
        item.readNum = JsonUtils.getIntegerOr(jsonObject, "readNum", 0);
        item.isFine = JsonUtils.getIntegerOr(jsonObject, "isFine", 0);
        item.isTop = JsonUtils.getIntegerOr(jsonObject, "isTop", 0);
        item.isHot = JsonUtils.getIntegerOr(jsonObject, "isHot", 0);
        item.isRecomm = JsonUtils.getIntegerOr(jsonObject, "isRecomm", 0);
        item.updateAt = JsonUtils.getLongOr(jsonObject, "updateAt", 0L);
        item.createAt = JsonUtils.getLongOr(jsonObject, "createAt", 0L);
        item.status = JsonUtils.getIntegerOr(jsonObject, "status", 1);
        item.latitude = JsonUtils.getDoubleOr(jsonObject, "la", 0.0);
        item.longitude = JsonUtils.getDoubleOr(jsonObject, "lo", 0.0);
        final JSONArray voteList = JsonUtils.getJsonArray(jsonObject, "voteList");
        // votes is replaced only for a non-empty "voteList". With the list missing or empty, the
        // field is left as it was.
        if (voteList != null && voteList.size() > 0) {
            int total = 0;
            item.votes = new ArrayList<>();
            final int count = voteList.size();
            for (int index = 0; index < count; index++) {
                ListEntry entry = new ListEntry();
                try {
                    if (parseVoteOption(JsonUtils.getJsonObjectAt(voteList, index), entry)) {
                        item.votes.add(entry);
                        // Each option's index holds its vote count, and the counts are summed. For
                        // counts 3, 5 and 2 the total is 10, which the loop below then stores in
                        // every option's level.
                        total += entry.index;
                    }
                } catch (JSONException e) {
                    // A JSONException on one option is logged and that option left out, so it adds
                    // nothing to the total.
                    AppLogs.logException(e);
                }
            }
            // every option keeps the total vote count of the poll
            for (ListEntry entry : item.votes) {
                entry.level = total;
            }
        }

        // The author profile is always created, even when "userInfo" is missing. It is then
        // reconciled with uid the same way as in parseTopicDetail.
        item.price = new UserProfile();
        UserDetailParser.fillUserInfo(item.price, JsonUtils.getJsonObject(jsonObject, "userInfo"));
        if (item.price.timestamp <= 0) {
            item.price.timestamp = item.uid;
        } else {
            item.uid = item.price.timestamp;
        }
        return true;
    }

    /**
     * Maps "text" to label and "count" to index, defaulting to an empty string and 0. It rejects
     * only null arguments.
     */
    public static boolean parseVoteOption(JSONObject jsonObject, ListEntry entry) {
        if (entry == null || jsonObject == null) {
            return false;
        }
        entry.label = JsonUtils.getStringOr(jsonObject, "text", "");
        entry.index = JsonUtils.getIntegerOr(jsonObject, "count", 0);
        return true;
    }

    /**
     * Proceeds only when JsonModelParser.parseFeedFields accepts the object. It then adds the uid
     * and the four cycle counters, each defaulting to 0.
     */
    public static boolean parseCycleStats(JSONObject jsonObject, CycleStats model) {
        if (jsonObject != null) {
            if (JsonModelParser.parseFeedFields(jsonObject, model)) {
                model.uid = JsonUtils.getLongOr(jsonObject, "uid", 0L);
                model.cyclePaperNum = JsonUtils.getIntegerOr(jsonObject, "cyclePaperNum", 0);
                model.cycleFineNum = JsonUtils.getIntegerOr(jsonObject, "cycleFineNum", 0);
                model.cycleGiftNum = JsonUtils.getIntegerOr(jsonObject, "cycleGiftNum", 0);
                model.cycleFlower = JsonUtils.getIntegerOr(jsonObject, "cycleFlower", 0);
                return true;
            }
        }
        return false;
    }
}
