package com.torleto.client.config2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.AppSettings;
import com.torleto.client.config.ListFileCache;
import com.torleto.client.hosts.HostManager;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.ChangeSet;
import com.torleto.client.model.QueryParams;
import com.torleto.client.model.RetryPolicy;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.TagList;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.Group;
import com.torleto.client.model.asset.GroupList;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.notice.Notice;
import com.torleto.client.model.param.ConfigParams;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.ParamTable;
import com.torleto.client.storage.SettingsDao;
import com.torleto.platform.libs.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the core configuration (/apps/core/main.php), the gift catalogue, the ad slots and the
 * notices carried by IM messages, and stores what the app keeps of them.
 */
public class ResponseParser {

    /**
     * Result keys of the ad slots, in ConfigParams slot order starting at 2. Slots 15 and 16 have
     * no request flag and are read under "slot15" and "slot16".
     */
    private static final String[] AD_SLOTS = {"splash", "meIndexWebView", "meIndexBanner",
            "rechargeWebView", "rechargeBanner", "vipWebView", "vipBanner", "openVipWebView",
            "openVipBanner", "douTaWebView", "douTaBanner", "msgWebView", "msgBanner", "slot15",
            "slot16", "walletWebView", "walletBanner", "cpWebView", "cpBanner"};

    /**
     * The API hosts, encoded as the server sends them. Loaded from settings (local) the list only
     * replaces the in-memory one; from the server it is also stored and its first host becomes the
     * request key.
     */
    public static boolean parseHosts(JSONObject domain, boolean local) {
        List<String> hosts = JsonUtils.getStringList(domain, "hosts");
        if (hosts == null || hosts.size() <= 0) {
            return false;
        }
        TagList tagList = new TagList();
        tagList.setItems(hosts);
        HostManager.setHostList(tagList);
        if (!local) {
            AppSettings.setUserDomainHosts(tagList.toString());
            HostManager.setKey(tagList.first());
        }
        return true;
    }

    /**
     * The category lists that the core data refreshes when "update" is 1. Returns false when none
     * of them is present or one cannot be written.
     */
    public static boolean parseCates(JSONObject result) {
        JSONArray finePushCate = JsonUtils.getJsonArray(result, "finePushCate");
        JSONArray coterieList = JsonUtils.getJsonArray(result, "coterieList");
        JSONArray commTopicList = JsonUtils.getJsonArray(result, "commTopicList");
        if (finePushCate == null && coterieList == null && commTopicList == null) {
            return false;
        }
        boolean saved = true;
        if (finePushCate != null) {
            saved = ListFileCache.saveFinePushCategories(finePushCate.toJSONString());
        }
        if (coterieList != null) {
            saved = ListFileCache.saveCoterieList(coterieList.toJSONString()) && saved;
        }
        if (commTopicList != null) {
            saved = ListFileCache.saveCommTopicList(commTopicList.toJSONString()) && saved;
        }
        return saved;
    }

    /**
     * User configuration values kept in the app settings.
     */
    public static void parseConfig(JSONObject result) {
        JSONObject config = JsonUtils.getJsonObject(result, "config");
        if (config == null) {
            return;
        }
        AppSettings.setUserConfigMckey(JsonUtils.getStringOr(config, "mckey", ""));
        AppSettings.setUserConfigMutvi(JsonUtils.getIntegerOr(config, "mutvi", 15));
        AppSettings.setUserConfigMutvo(JsonUtils.getIntegerOr(config, "mutvo", 15));
        AppSettings.setUserConfigTf(JsonUtils.getIntegerOr(config, "tf", 0));
        AppSettings.setUserConfigTvim(JsonUtils.getIntegerOr(config, "tvim", 0));
        AppSettings.setUserConfigTvom(JsonUtils.getIntegerOr(config, "tvom", 0));
    }

    /**
     * The settings that ConfigStore keeps in its columns, and three that AppSettings keeps. A setting
     * left out stores the value its getter gives when there is no row.
     */
    public static void parseSettings(JSONObject result) {
        // 1: a man may take on the cost of the calls women make to him (the Me tab's switch)
        ConfigStore.setWindow(JsonUtils.getIntegerOr(result, "manTalkPay", 0));
        // 1: the ranks have day, week and month lists; 2: also the god ranks
        ConfigStore.setLimit(JsonUtils.getIntegerOr(result, "rankDisplay", 0));
        // the community tab's user list: 1 new, 2 popularity, 3 audio, 4 video, 6 small square, else grid
        ConfigStore.setMaxCount(JsonUtils.getIntegerOr(result, "userListStyle", 5));
        ConfigStore.setDelay(JsonUtils.getIntegerOr(result, "videoResolution", 540));
        // 1 shows the settings hub's make-friend entry
        ConfigStore.setMode(JsonUtils.getIntegerOr(result, "makeFriend", 0));
        ConfigStore.setTimeout(JsonUtils.getIntegerOr(result, "privilegeCoins", 1000));
        // "type|limit|free|offset|expire|privilege|interval"
        ConfigStore.setSecondaryText(JsonUtils.getStringOr(result, "chatConfig", ""));
        // the lowest rank at which a woman takes paid talk
        ConfigStore.setLevel(JsonUtils.getIntegerOr(result, "talkLevel", 5));
        // "realName|normalHeader|photos|appLevel": what a woman needs for paid talk
        ConfigStore.setConfigText(JsonUtils.getStringOr(result, "talkNeeds", ""));
        // "showRest|onlineSeconds|recentSeconds": the login status shown on a user
        ConfigStore.setTypedRule(JsonUtils.getStringOr(result, "loginStatus", ""));
        // seven fields; the sixth and seventh: the prompt to a new chat partner (1 or 3) and to whom
        // (left out: 0 and 1, as with no row, so no prompt)
        ConfigStore.setSettings(JsonUtils.getStringOr(result, "remindSettings", "0|0|0|0|0|0|1"));
        // kept in AppSettings: 1 shows the wallet's points-shop entry; the payment dialog's recharge
        // tip and VIP hint (none hides them)
        AppSettings.setJifenMall(JsonUtils.getIntegerOr(result, "jifenMall", 0));
        AppSettings.setAppRechargeAdTip(JsonUtils.getStringOr(result, "rechargeAdTip", ""));
        AppSettings.setUnkeyedString(JsonUtils.getStringOr(result, "vipHint", ""));
    }

    /**
     * The function buttons of the home header (SoulMatchLayout), a JSON array of their ids.
     */
    public static void parseFunBtns(JSONObject result) {
        String funBtns = JsonUtils.getStringOr(result, "funBtns", null);
        if (funBtns != null) {
            ConfigStore.setIdList(funBtns);
        }
    }

    /**
     * The home page categories: [{cate, title, style, hot}].
     */
    public static void parseIndexCate(JSONObject result) {
        JSONArray indexCate = JsonUtils.getJsonArray(result, "indexCate");
        if (indexCate != null) {
            ConfigStore.setItemList(indexCate.toJSONString());
        }
    }

    /**
     * {status, list, regex}: the contact words that are blocked in chat and the patterns that
     * tell an account or contact apart.
     */
    public static void parseContactFilter(JSONObject result) {
        JSONObject filter = JsonUtils.getJsonObject(result, "contactFilter");
        if (filter != null) {
            SettingsDao.saveRecord(JsonUtils.getIntegerOr(filter, "status", 0),
                    jsonText(JsonUtils.getJsonArray(filter, "list")),
                    jsonText(JsonUtils.getJsonArray(filter, "regex")));
        }
    }

    /**
     * {status, list, list2, list3, version}: the sensitive words added to the built-in filters.
     */
    public static void parseSensitiveFilter(JSONObject result) {
        JSONObject filter = JsonUtils.getJsonObject(result, "sensitiveFilter");
        if (filter != null) {
            SettingsDao.saveRecordDetails(JsonUtils.getIntegerOr(filter, "status", 0),
                    jsonText(JsonUtils.getJsonArray(filter, "list")),
                    jsonText(JsonUtils.getJsonArray(filter, "list2")),
                    jsonText(JsonUtils.getJsonArray(filter, "list3")),
                    JsonUtils.getStringOr(filter, "version", ""));
        }
    }

    private static String jsonText(JSONArray array) {
        return array == null ? null : array.toJSONString();
    }

    /**
     * The gift catalogue: {list: [{id, name, list: [giftInfo]}]}. Returns null when there is no
     * group.
     */
    public static GroupList parseGiftList(JSONObject result) {
        JSONArray groups = JsonUtils.getJsonArray(result, "list");
        if (groups == null || groups.size() <= 0) {
            return null;
        }
        GroupList groupList = new GroupList();
        groupList.list = new ArrayList<>(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            JSONObject groupJson = JsonUtils.getJsonObjectAt(groups, i);
            if (groupJson == null) {
                continue;
            }
            Group group = new Group();
            group.id = JsonUtils.getLongOr(groupJson, "id", 0L);
            group.name = JsonUtils.getStringOr(groupJson, "name", "");
            group.items = new ArrayList<>();
            JSONArray gifts = JsonUtils.getJsonArray(groupJson, "list");
            if (gifts != null) {
                for (int j = 0; j < gifts.size(); j++) {
                    GiftItem item = new GiftItem();
                    if (parseGiftItem(item, JsonUtils.getJsonObjectAt(gifts, j))) {
                        group.items.add(item);
                    }
                }
            }
            groupList.list.add(group);
        }
        return groupList;
    }

    /**
     * One gift ("giftInfo"). Returns false for a missing object or id.
     */
    public static boolean parseGiftItem(GiftItem item, JSONObject json) {
        if (item == null || json == null) {
            return false;
        }
        item.id = JsonUtils.getLongOr(json, "id", 0L);
        if (item.id <= 0) {
            return false;
        }
        item.giftId = item.id;
        item.title = JsonUtils.getStringOr(json, "title", "");
        item.name = item.title;
        item.giftName = item.title;
        item.iconUrl = JsonUtils.getStringOr(json, "icoUrl", "");
        item.icon = item.iconUrl;
        item.lastUpdate = item.id;
        item.thumbUrl = item.iconUrl;
        item.animUrl = JsonUtils.getStringOr(json, "animUrl", "");
        item.giftType = JsonUtils.getIntegerOr(json, "giftType", 0);
        item.price = JsonUtils.getIntegerOr(json, "money", 0);
        item.moneyType = JsonUtils.getIntegerOr(json, "moneyType", 1);
        item.charmValue = JsonUtils.getFloatOr(json, "charmValue", 0f);
        item.wealthValue = JsonUtils.getFloatOr(json, "wealthValue", 0f);
        item.knowValue = JsonUtils.getFloatOr(json, "knowValue", 0f);
        item.guardLevel = JsonUtils.getIntegerOr(json, "guardLevel", 0);
        item.markText = JsonUtils.getStringOr(json, "markText", "");
        item.markColor = JsonUtils.getStringOr(json, "markColor", "");
        item.totalProfit = JsonUtils.getFloatOr(json, "profitValue", 0f);
        return true;
    }

    /**
     * A received gift: {giftInfo, piece, createAt, fromUid}.
     */
    public static boolean parseGift(ItemDetail item, JSONObject json) {
        if (json == null || !parseGiftItem(item, JsonUtils.getJsonObject(json, "giftInfo"))) {
            return false;
        }
        item.piece = JsonUtils.getIntegerOr(json, "piece", 0);
        item.count = item.piece;
        item.createdAt = JsonUtils.getLongOr(json, "createAt", 0L);
        item.fromUid = JsonUtils.getLongOr(json, "fromUid", 0L);
        return true;
    }

    /**
     * A notice pushed through IM, in the form Notice.toString writes.
     */
    public static Notice parseNotice(JSONObject json) {
        if (json == null) {
            return null;
        }
        Notice notice = new Notice();
        notice.id = JsonUtils.getLongOr(json, "id", 0L);
        notice.title = JsonUtils.getStringOr(json, "title", "");
        notice.content = JsonUtils.getStringOr(json, "content", "");
        notice.coverUrl = JsonUtils.getStringOr(json, "coverUrl", "");
        notice.link = JsonUtils.getStringOr(json, "link", "");
        notice.btnName = JsonUtils.getStringOr(json, "btnName", "");
        notice.createAt = JsonUtils.getLongOr(json, "createAt", 0L);
        return notice;
    }

    public static void parseShare(JSONObject result, ShareConfig config) {
        config.setTitle(JsonUtils.getStringOr(result, "title", ""));
        config.setContent(JsonUtils.getStringOr(result, "content", ""));
        config.setImageUrl(JsonUtils.getStringOr(result, "imageUrl", ""));
        config.setQrUrl(JsonUtils.getStringOr(result, "qrUrl", ""));
        config.setMiniPath(JsonUtils.getStringOr(result, "miniPath", ""));
        config.setUrl(JsonUtils.getStringOr(result, "url", ""));
        config.parseType(JsonUtils.getStringOr(result, "shareType", ""));
        config.setEnabled(true);
    }

    /**
     * The ad slots of /apps/ad/getList.php. Each slot present in the result brings its version
     * and content; the slots are then stored through ParamTable.
     */
    public static boolean parseBanners(JSONObject result) {
        if (result == null) {
            return false;
        }
        ConfigParams params = new ConfigParams();
        for (int i = 0; i < AD_SLOTS.length; i++) {
            JSONObject slot = JsonUtils.getJsonObject(result, AD_SLOTS[i]);
            if (slot == null) {
                continue;
            }
            int version = JsonUtils.getIntegerOr(slot, "version", 0);
            switch (i + 2) {
                case 2: params.intValue2 = version; params.jsonValue2 = slot; break;
                case 3: params.intValue3 = version; params.jsonValue3 = slot; break;
                case 4: params.intValue4 = version; params.jsonValue4 = slot; break;
                case 5: params.intValue5 = version; params.jsonValue5 = slot; break;
                case 6: params.intValue6 = version; params.jsonValue6 = slot; break;
                case 7: params.intValue7 = version; params.jsonValue7 = slot; break;
                case 8: params.intValue8 = version; params.jsonValue8 = slot; break;
                case 9: params.intValue9 = version; params.jsonValue9 = slot; break;
                case 10: params.intValue10 = version; params.jsonValue10 = slot; break;
                case 11: params.intValue11 = version; params.jsonValue11 = slot; break;
                case 12: params.intValue12 = version; params.jsonValue12 = slot; break;
                case 13: params.intValue13 = version; params.jsonValue13 = slot; break;
                case 14: params.intValue14 = version; params.jsonValue14 = slot; break;
                case 15: params.intValue15 = version; params.jsonValue15 = slot; break;
                case 16: params.intValue16 = version; params.jsonValue16 = slot; break;
                case 17: params.intValue17 = version; params.jsonValue17 = slot; break;
                case 18: params.intValue18 = version; params.jsonValue18 = slot; break;
                case 19: params.intValue19 = version; params.jsonValue19 = slot; break;
                case 20: params.intValue20 = version; params.jsonValue20 = slot; break;
            }
        }
        return ParamTable.saveParam(params, result);
    }

    /**
     * The splash ad: {status, url (its picture, which the splash shows from tag), link (what a tap
     * opens, endpoint), time, count}. False when its status is not 1 (the slot is off).
     */
    public static boolean parseUpgrade(JSONObject json, RetryPolicy policy) {
        if (json == null || policy == null) {
            return false;
        }
        policy.enabled = JsonUtils.getIntegerOr(json, "status", 0) == 1;
        policy.endpoint = JsonUtils.getStringOr(json, "link", "");
        policy.tag = JsonUtils.getStringOr(json, "url", "");
        policy.delayMs = JsonUtils.getIntegerOr(json, "time", 0);
        policy.maxRetries = JsonUtils.getIntegerOr(json, "count", 3);
        return policy.enabled;
    }

    /**
     * A web ad slot: {status, url, height}. Enabled only with status 1, a url and a positive
     * height (50 when absent).
     */
    public static boolean parseAd(JSONObject json, BatchSettings settings) {
        if (json == null || settings == null) {
            return false;
        }
        settings.endpoint = JsonUtils.getStringOr(json, "url", "");
        settings.batchSize = JsonUtils.getIntegerOr(json, "height", 50);
        settings.enabled = JsonUtils.getIntegerOr(json, "status", 0) == 1
                && settings.batchSize > 0 && settings.endpoint.length() > 0;
        return true;
    }

    /**
     * A banner list slot: {version, model (add/update/delete), list: [{id, imgUrl, link, height,
     * width, show}]}.
     */
    public static boolean parseBannerList(JSONObject json, ChangeSet changes) {
        if (json == null || changes == null) {
            return false;
        }
        changes.setSeq(JsonUtils.getIntegerOr(json, "version", 0));
        changes.setOperation(JsonUtils.getStringOr(json, "model", null));
        JSONArray list = JsonUtils.getJsonArray(json, "list");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject item = JsonUtils.getJsonObjectAt(list, i);
                if (item == null) {
                    continue;
                }
                QueryParams banner = new QueryParams();
                banner.setId(JsonUtils.getStringOr(item, "id", ""));
                banner.setQuery(JsonUtils.getStringOr(item, "imgUrl", ""));
                banner.setOrderBy(JsonUtils.getStringOr(item, "link", ""));
                banner.setPageSize(JsonUtils.getIntegerOr(item, "height", 200));
                banner.setOffset(JsonUtils.getIntegerOr(item, "width", 0));
                banner.setPageNo(JsonUtils.getIntegerOr(item, "show", 1));
                changes.items.add(banner);
            }
        }
        return true;
    }
}
