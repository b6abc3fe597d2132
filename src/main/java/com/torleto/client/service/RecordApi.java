/*
 * Wraps the network calls for album-style resources (photos, videos, sounds, comments, praise and
 * gift lists) and turns each ApiResponse into an EventMessage for the caller. Every public fetch
 * or action method follows the same path: issue one ApiRequests call, then branch on three
 * outcomes. If the response is not enabled, its raw jsonText is returned. If it is enabled but
 * unsuccessful, the server error message is returned, sometimes with its code or after
 * JsonModelParser.dispatchEventMessage. On success the payload is parsed into model objects, and
 * some methods also update StoreRegistry settings or ItemCache. In the EventMessage, the first
 * slot carries the success flag, the second carries the payload or message text, and the third
 * carries an error code or extra result.
 */
package com.torleto.client.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.cache.api.Setting;
import com.torleto.client.config2.CommentParser;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.config2.UserDetailParser;
import com.torleto.client.storage.ItemCache;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.album.ItemList;
import com.torleto.client.model.asset.Catalog;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.param.AlbumParamInfo;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.param.ListParamInfo;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.PhotoParamInfo;
import com.torleto.client.model.user.UserProfile;
import com.torleto.jtycore.R;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/**
 * 资源的相关服务（图、视、声等）
 */
public class RecordApi extends ParamService {

    /**
     * Sends a praise toggle and, on success, mirrors the new selected state and counter into local
     * storage so lists can show it without refetching. Comment targets are keyed by getContentId
     * in the model store, while media items are keyed by getId in a store chosen by param.type.
     * The counter is changed with pre-increment or pre-decrement on param.count itself, so the
     * caller's param also ends up holding the new value.
     */
    public static EventMessage toggleLike(AlbumParamInfo param) {
        // The message starts as failed; only the success path below flips the first slot to true.
        EventMessage msg = new EventMessage(false);
        ApiResponse result = ApiRequests.setAlbumPraise(param);
        if (result.enabled) {
            if (result.isSuccess()) {
                if (param.isComment()) {
                    StoreRegistry.getModelStore().setEnabled(param.getContentId(), param.getSelected());
                    // A count below zero skips every counter write, while the enabled flag is
                    // still stored. For example, selecting with count 5 stores 6 and leaves
                    // param.count at 6.
                    if (param.count > -1) {
                        if (param.getSelected()) {
                            StoreRegistry.getModelStore().setValue(param.getContentId(), ++param.count, false);
                        }
                        else {
                            // Guards against going negative: unselecting with count 0 writes
                            // nothing, and the count stays 0.
                            if (param.count > 0) {
                                StoreRegistry.getModelStore().setValue(param.getContentId(), --param.count, false);
                            }
                        }
                    }
                }
                else {
                    // 按资源类型选择本地存储
                    Setting setting = null;
                    // Only the three type strings "photo", "video" and "sound" pick a store here.
                    switch (param.type) {
                        case "photo":
                            setting = StoreRegistry.getModeStore();
                            break;
                        case "video":
                            setting = StoreRegistry.getRouteStore();
                            break;
                        case "sound":
                            setting = StoreRegistry.getScoreStore();
                            break;
                    }
                    setting.setEnabled(param.getId(), param.getSelected());
                    if (param.count > -1) {
                        if (param.getSelected()) {
                            setting.setValue(param.getId(), ++param.count, false);
                        }
                        else {
                            if (param.count > 0) {
                                setting.setValue(param.getId(), --param.count, false);
                            }
                        }

                        // For photos the updated count is also written to ItemCache. This happens
                        // even when it was left unchanged at 0 by the guard above. It only runs
                        // inside the count > -1 block.
                        switch (param.type) {
                            case "photo":
                                {
                                ItemCache.setInt2(param.getId(), param.count);
                                }
                            break;
                            default:
                            break;
                        }
                    }
                }
                msg.setFirst(true);
                return msg;
            }
            // On server failure the response goes through the shared dispatcher before the error
            // text is returned. No local state is touched in this case.
            JsonModelParser.dispatchEventMessage(result);
            msg.setSecond(result.getErrorMessage());
        }
        else {
            // A response that is not enabled returns its raw jsonText instead of an error message.
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Closes an album item on the server, and on success drops the matching local ItemCache entry.
     * This cache cleanup happens only for photos; other types just report success. On server
     * failure the response code is placed in the third slot so callers can tell error kinds apart.
     */
    public static EventMessage deleteItem(AlbumParamInfo param) {
        EventMessage msg = new EventMessage(false);
        ApiResponse result = ApiRequests.closeAlbumItem(param);
        if (result.enabled) {
            if (result.isSuccess()) {
                switch (param.type) {
                    case "photo":
                        {
                        ItemCache.deleteItem(param.getId());
                        }
                    break;
                }
                msg.setFirst(true);
                return msg;
            }
            msg.setFirst(false);
            msg.setThird(result.getCode());
            msg.setSecond(result.getErrorMessage());
        }
        else {
            msg.setFirst(false);
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Publishes through publishPhoto and interprets the result according to param.step. At step 1
     * the response is parsed into param by parseLoginParams. Any other step expects a new id,
     * which is written back to param.serverId. Parse failures, a null result, or an exception all
     * fall through to the generic error_explain text.
     */
    public static EventMessage save(ListParamInfo param) {
        EventMessage msg = new EventMessage(false);
        ApiResponse result = ApiRequests.publishPhoto(param);
        long newId = 0;
        if (result.enabled) {
            if (result.isSuccess()) {
                // The do/while(false) block lets every failed parse branch drop out to the single
                // generic error assignment at its end.
                do {
                    try {
                        JSONObject object = result.getResult();
                        if (null != object) {
                            if (param.step == 1) {
                                if (JsonModelParser.parseLoginParams(object, param)) {
                                    msg.setSecond(result.getErrorMessage());
                                    msg.setFirst(true);
                                    return msg;
                                }
                            }
                            else {
                                // An id of 0 (the default) or below counts as failure, so the
                                // caller never sees a non-positive serverId paired with success.
                                newId = JsonModelParser.parseIdOrDefault(object, 0);
                                if (newId > 0) {
                                    param.serverId = newId;
                                    // Even on success, the second slot carries the server message
                                    // rather than the new id. The id is only available through
                                    // param.serverId.
                                    msg.setSecond(result.getErrorMessage());
                                    msg.setFirst(true);
                                    return msg;
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                    msg.setSecond(UiUtils.getString(R.string.error_explain));
                } while (false);
            }
            else {
                JsonModelParser.dispatchEventMessage(result);
                msg.setSecond(result.getErrorMessage());
            }
        }
        else {
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Loads a page of comment records for the given tag and wraps them in a ChatSession. The
     * "reckon" object supplies the paging info and "list" supplies the records. If "list" is
     * absent, session.records is never assigned and stays at the ChatSession default.
     */
    public static EventMessage fetchChatSession(int tag, NewOldParamInfo param) {
        EventMessage msg = new EventMessage(false);
        ApiResponse result = ApiRequests.fetchAlbumComments(tag, param);
        if (result.enabled) {
            if (result.isSuccess()) {
                do {
                    try {
                        JSONObject object = result.getResult();
                        if (null != object) {
                            ChatSession session = new ChatSession();
                            session.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(object, "reckon"), true);
                            JSONArray scriptArray =  JsonUtils.getJsonArray(object, "list");
                            if (null != scriptArray) {
                                session.records = new ArrayList<>();
                                ChatRecord record= null;
                                int scriptCount = scriptArray.size();
                                // Entries that parseFeedFields rejects are skipped, so the records
                                // list can be shorter than the JSON array.
                                for (int i = 0; i < scriptCount; ++i) {
                                    record = new ChatRecord();
                                    if (JsonModelParser.parseFeedFields(JsonUtils.getJsonObjectAt(scriptArray, i), record)) {
                                        session.records.add(record);
                                    }
                                }
                            }
                            msg.setSecond(session);
                            msg.setFirst(true);
                            return msg;
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                    // This is reached when the result object is null or parsing threw. In both
                    // cases the caller gets the generic error text with no code.
                    msg.setSecond(UiUtils.getString(R.string.error_explain));
                    msg.setFirst(false);
                } while (false);
            }
            else {
                msg.setFirst(false);
                msg.setThird(result.getCode());
                msg.setSecond(result.getErrorMessage());
            }
        }
        else {
            msg.setFirst(false);
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Posts a comment action through commentAlbum. When param.stage is 1, the result must parse
     * into an AuthToken, and that token is returned in the third slot. If parseServerInfo fails,
     * the generic error is returned even though the server reported success. Any other stage
     * succeeds as soon as a non-null result object exists.
     */
    public static EventMessage performAction(BaseParamInfo param) {
        EventMessage msg = new EventMessage(false);
        ApiResponse result = ApiRequests.commentAlbum(param);
        if (result.enabled) {
            if (result.isSuccess()) {
                do {
                    try {
                        JSONObject object = result.getResult();
                        if (null != object) {
                            // 类型为1时结果中带有凭证
                            if (param.stage == 1) {
                                AuthToken token = new AuthToken();
                                if (JsonModelParser.parseServerInfo(object, token)) {
                                    msg.setThird(token);
                                    msg.setSecond(result.getErrorMessage());
                                    msg.setFirst(true);
                                    return msg;
                                }
                            }
                            else {
                                msg.setSecond(result.getErrorMessage());
                                msg.setFirst(true);
                                return msg;
                            }
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                    msg.setSecond(UiUtils.getString(R.string.error_explain));
                } while (false);
            }
            else {
                JsonModelParser.dispatchEventMessage(result);
                msg.setSecond(result.getErrorMessage());
            }
        }
        else {
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Lists users for a photo with the praise action. setPraiseAction must run before
     * fetchAlbumUsers because the same endpoint serves fetchRecordList and fetchGiftList, and only
     * the action set on param tells them apart.
     */
    public static EventMessage fetchChatList(PhotoParamInfo param) {
        EventMessage msg = new EventMessage(false);
        param.setPraiseAction();
        ApiResponse result = ApiRequests.fetchAlbumUsers(param);
        if (result.enabled) {
            if (result.isSuccess()) {
                do {
                    try {
                        JSONObject object = result.getResult();
                        if (null != object) {
                            ChatListInfo inf = new ChatListInfo();
                            inf.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(object, "reckon"), true);
                            JSONArray scriptArray =  JsonUtils.getJsonArray(object, "list");
                            if (null != scriptArray) {
                                inf.items = new ArrayList<>();
                                ChatItem chatItem = null;
                                int scriptCount = scriptArray.size();
                                // Items that parseUpdateData rejects are dropped, and the page
                                // info is kept even when the list is missing or empty.
                                for (int i = 0; i < scriptCount; ++i) {
                                    chatItem = new ChatItem();
                                    if (JsonModelParser.parseUpdateData(JsonUtils.getJsonObjectAt(scriptArray, i), chatItem)) {
                                        inf.items.add(chatItem);
                                    }
                                }
                            }
                            msg.setSecond(inf);
                            msg.setFirst(true);
                            return msg;
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                    msg.setSecond(UiUtils.getString(R.string.error_explain));
                    msg.setFirst(false);
                } while (false);
            }
            else {
                msg.setFirst(false);
                msg.setThird(result.getCode());
                msg.setSecond(result.getErrorMessage());
            }
        }
        else {
            msg.setFirst(false);
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Same endpoint as fetchChatList, but with the gift action set first. The result is parsed by
     * parseRecordPage, and a missing "reckon" object produces the generic error instead of an
     * empty catalog.
     */
    public static EventMessage fetchRecordList(PhotoParamInfo param) {
        EventMessage msg = new EventMessage(false);
        param.setGiftAction();
        ApiResponse result = ApiRequests.fetchAlbumUsers(param);
        if (result.enabled) {
            if (result.isSuccess()) {
                do {
                    try {
                        JSONObject object = result.getResult();
                        if (null != object) {
                            Catalog inf = parseRecordPage(object);
                            if (null != inf) {
                                msg.setSecond(inf);
                                msg.setFirst(true);
                                return msg;
                            }
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                    msg.setSecond(UiUtils.getString(R.string.error_explain));
                    msg.setFirst(false);
                } while (false);
            }
            else {
                msg.setFirst(false);
                msg.setThird(result.getCode());
                msg.setSecond(result.getErrorMessage());
            }
        }
        else {
            msg.setFirst(false);
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Same endpoint again with the gratuity action set first. The result is parsed by
     * parseGiftPage, which reads each entry field by field instead of filtering entries through a
     * parser.
     */
    public static EventMessage fetchGiftList(PhotoParamInfo param) {
        EventMessage msg = new EventMessage(false);
        param.setGratuityAction();
        ApiResponse result = ApiRequests.fetchAlbumUsers(param);
        if (result.enabled) {
            if (result.isSuccess()) {
                do {
                    try {
                        JSONObject object = result.getResult();
                        if (null != object) {
                            Catalog inf = parseGiftPage(object);
                            if (null != inf) {
                                msg.setSecond(inf);
                                msg.setFirst(true);
                                return msg;
                            }
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                    msg.setSecond(UiUtils.getString(R.string.error_explain));
                    msg.setFirst(false);
                } while (false);
            }
            else {
                msg.setFirst(false);
                msg.setThird(result.getCode());
                msg.setSecond(result.getErrorMessage());
            }
        }
        else {
            msg.setFirst(false);
            msg.setSecond(result.jsonText);
        }
        return msg;
    }

    /**
     * Builds a Catalog from a gift-action page. It returns null only when "reckon" is missing,
     * which callers treat as a parse failure. With "reckon" present but "list" absent, it returns
     * a catalog whose entries were never assigned.
     */
    public static Catalog parseRecordPage(JSONObject object)  {
        JSONObject node = JsonUtils.getJsonObject(object, "reckon");
        if (null == node) {
            return null;
        }
        Catalog catalog = new Catalog();
        catalog.owner = JsonModelParser.parsePageInfo(node, true);
        JSONArray scriptArray =  JsonUtils.getJsonArray(object, "list");
        if (null != scriptArray) {
            catalog.entries = new ArrayList<>(scriptArray.size());
            ItemDetail item = null;
            int scriptCount = scriptArray.size();
            for (int i = 0; i < scriptCount; ++i) {
                item = new ItemDetail();
                // Only entries accepted by ResponseParser.parseGift are kept. The list is
                // pre-sized to the array length, so rejected entries just leave spare capacity.
                if (ResponseParser.parseGift(item, JsonUtils.getJsonObjectAt(scriptArray, i))) {
                    catalog.entries.add(item);
                }
            }
        }
        return catalog;
    }

    /**
     * Builds a Catalog from a gratuity page, with the same null rule as parseRecordPage when
     * "reckon" is missing. Unlike that method, every array element is added, and missing numeric
     * fields fall back to defaults. Those defaults are 0 for all fields except moneyType, which
     * defaults to 1.
     */
    public static Catalog parseGiftPage(JSONObject object) {
        JSONObject node = JsonUtils.getJsonObject(object, "reckon");
        if (null == node) {
            return null;
        }
        Catalog catalog = new Catalog();
        catalog.owner = JsonModelParser.parsePageInfo(node, true);
        JSONArray scriptArray =  JsonUtils.getJsonArray(object, "list");
        if (null != scriptArray) {
            catalog.entries = new ArrayList<>(scriptArray.size());
            ItemDetail item = null;
            JSONObject node2 = null;
            int scriptCount = scriptArray.size();
            for (int i = 0; i < scriptCount; ++i) {
                item = new ItemDetail();
                node2 = JsonUtils.getJsonObjectAt(scriptArray, i);
                item.gratuityId = JsonUtils.getLongOr(node2, "gratuityId", 0);
                item.uid = JsonUtils.getLongOr(node2, "uid", 0);
                item.piece = JsonUtils.getIntegerOr(node2, "piece", 0);
                // The JSON key is "createAt", while the model field is createdAt.
                item.createdAt = JsonUtils.getLongOr(node2, "createAt", 0);
                item.money = JsonUtils.getIntegerOr(node2, "money", 0);
                item.moneyType = JsonUtils.getIntegerOr(node2, "moneyType", 1);
                item.owner = new UserProfile();
                UserDetailParser.fillUserInfo(item.owner, JsonUtils.getJsonObject(node2, "userInfo"));
                // Reconciles the entry uid with owner.timestamp so the two always match
                // afterwards. For example, with uid 42: if userInfo leaves timestamp at 0, it
                // becomes 42; if userInfo gives 77, uid becomes 77.
                if (item.owner.timestamp <= 0) {
                    item.owner.timestamp = item.uid;
                }
                else {
                    item.uid = item.owner.timestamp;
                }
                catalog.entries.add(item);
            }
        }
        return catalog;
    }

    /**
     * Fetches one album item's detail. The tag is stored as item.type before parsing, so the
     * parser sees it. There is no try/catch here, so any exception thrown by CommentParser reaches
     * the caller instead of becoming the generic error text.
     */
    public static EventMessage fetchAlbumItem(int tag, long id) {
        EventMessage msg = new EventMessage(false);
        ApiResponse result = ApiRequests.fetchAlbumDetail(tag, id);
        if (result.enabled) {
            if (result.isSuccess()) {
                AlbumItem item = new AlbumItem();
                item.type = tag;
                CommentParser.parseCommentFields(result.getResult(), item);
                msg.setSecond(item);
                msg.setFirst(true);
                return msg;
            }
            msg.setSecond(result.getErrorMessage());
            msg.setFirst(false);
            return msg;
        }
        msg.setSecond(result.jsonText);
        msg.setFirst(false);
        return msg;
    }

    /**
     * Fetches a page of media items: tag 1 uses the photo list request and tag 2 the video list
     * request. Any other tag returns the generic error without making a network call. isYue is
     * passed unchanged to CommentParser.parseCommentList.
     */
    public static EventMessage fetchMediaItem(int tag, PageParamInfo param, boolean isYue) {
        EventMessage msg = new EventMessage(false);
        ApiResponse result;
        switch (tag) {
            case 1:
                result = ApiRequests.fetchPhotoList(param);
                break;
            case 2:
                result = ApiRequests.fetchVideoList(param);
                break;
            default:
                msg.setSecond(UiUtils.getString(R.string.error_explain));
                msg.setFirst(false);
                return msg;
        }
        if (result.enabled) {
            if (result.isSuccess()) {
                ItemList itemList = CommentParser.parseCommentList(tag, result.getResult(), isYue);
                if (null != itemList) {
                    // The raw result JSON, not the parsed ItemList, is cached under
                    // param.getCacheKey(). This happens only for photos, only when caching is
                    // enabled on param, and only after parsing produced a non-null list.
                    if (param.isCacheEnabled() && tag == 1) {
                        ItemCache.saveItem(param.getCacheKey(), result.getResult());
                    }
                    msg.setSecond(itemList);
                    msg.setFirst(true);
                    return msg;
                }
                // A null ItemList from the parser is reported as the generic error, and nothing is
                // cached in that case.
                msg.setSecond(UiUtils.getString(R.string.error_explain));
                msg.setFirst(false);
            }
            else {
                msg.setFirst(false);
                msg.setThird(result.getCode());
                msg.setSecond(result.getErrorMessage());
            }
        }
        else {
            msg.setFirst(false);
            msg.setSecond(result.jsonText);
        }
        return msg;
    }
}
