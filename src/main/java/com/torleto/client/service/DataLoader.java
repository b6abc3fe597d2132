/*
 * Turns server responses into EventMessage results for the UI, with one static method for each
 * remote operation. Each method makes one ApiRequests call. It then branches on the response's
 * enabled flag and isSuccess(), parses the result JSON with CoterieJsonParser or JsonModelParser,
 * and fills the message: the first slot holds the success flag, the second the payload or a text
 * to show, and the third an error code or a token. The class has no fields. Shared state lives in
 * the StoreHolder stores (level, timer, toggle), which receive praise, follow and comment counts.
 * It also lives in ExtraInfoStore, ExtraDataDao and DetailStore, which keep raw JSON so that
 * loadDetail, loadSummary and loadSnapshot can answer from cache when the network path fails.
 */
package com.torleto.client.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.config2.CoterieJsonParser;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.storage.DetailStore;
import com.torleto.client.storage.ExtraDataDao;
import com.torleto.client.storage.ExtraInfoStore;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.item.ItemBundle;
import com.torleto.client.model.item.ItemSet;
import com.torleto.client.model.item.entity.CycleStats;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.ItemDetailList;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.PollParamInfo;
import com.torleto.client.model.param.UserParamInfo;
import com.torleto.jtycore.R;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

/**
 * data loader
 */

public class DataLoader extends ParamService {
    /**
     * load item detail
     * @param id item id
     * @return event message carrying the item detail
     */
    public static EventMessage loadDetail(long id) {
        // Several failure paths below set only the second slot, so the first slot keeps whatever
        // this constructor gave it.
        EventMessage msg = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchCoterieInfo(String.valueOf(id));
        // When enabled is false there is no result body to inspect, and only jsonText or the
        // timeout field carries meaning; the else branch handles that case.
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jObject = apiResponse.getResult();
                    if (jObject != null) {
                        ItemDetail rm = new ItemDetail();
                        // parseTopicDetail fills rm in place and returns false when the JSON is
                        // unusable; in that case control falls through to the generic error text
                        // below.
                        if (CoterieJsonParser.parseTopicDetail(jObject, rm)) {
                            // Three counts go into the level store, keyed by item id: the praise
                            // count as the value, the collection count as the level, and the
                            // comment count through sendRemote; each call passes false as its
                            // third argument.
                            StoreHolder.getLevelStore().setValue(rm.id, rm.praiseNum, false);
                            StoreHolder.getLevelStore().setLevel(rm.id, rm.collectionNum, false);
                            StoreHolder.getLevelStore().sendRemote(rm.id, rm.commentNum, false);
                            // The raw JSON is stored with the parsed model so that the 304 branch
                            // below can rebuild this detail later through loadExtraInfo with the
                            // same id.
                            ExtraInfoStore.saveExtraInfoJson(rm, jObject);
                            msg.setSecond(rm);
                            msg.setFirst(true);
                            return msg;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                // Reached when the result is null, when parsing fails or when an exception is
                // logged; the response is then told updateCache(true) after the explanation text
                // is set.
                msg.setSecond(UiUtils.getString(R.string.error_explain));
                apiResponse.updateCache(true);
            } else {
                // For a server-side failure the code goes into the third slot and the server's
                // message into the second.
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            // not modified: fall back to the cached detail
            if (apiResponse.timeout == 304) {
                // A 304 with nothing cached for this id still ends as an error, using the same
                // error_explain text as a parse failure.
                ItemDetail rm = ExtraInfoStore.loadExtraInfo(id);
                if (rm != null) {
                    msg.setSecond(rm);
                    msg.setFirst(true);
                    return msg;
                }
                msg.setSecond(UiUtils.getString(R.string.error_explain));
            } else {
                msg.setFirst(false);
                // jsonText becomes the message, so whatever the request layer put there reaches
                // the caller unchanged.
                msg.setSecond(apiResponse.jsonText);
            }
        }
        return msg;
    }

    /**
     * load by parameter
     * @param info basic param information
     * @param isClear clean content
     * @return event message
     */
    public static EventMessage loadByParam(PageParamInfo info, boolean isClear) {
        EventMessage msg = new EventMessage(false);
        // parsePaperPageResult writes the outcome into msg itself; both branches return the same
        // msg, so its boolean result does not change what the caller receives.
        ApiResponse apiResponse = ApiRequests.fetchTopicPaperList(info);
        if (CoterieJsonParser.parsePaperPageResult(msg, apiResponse, isClear)) {
            return msg;
        }
        return msg;
    }

    /**
     * load list items
     * @param info basic param information
     * @param cleanData clean content
     * @return event message
     */
    public static EventMessage loadItems(PageParamInfo info, boolean cleanData) {
        EventMessage msg = new EventMessage(false);
        ApiResponse apiResponse;
        // The action names the list (the page's category). The paper type goes through handleResponse first; only if
        // that returns false is the same response passed on to handleListResponse.
        if ("CotericePaper".equals(info.getAction())) {
            apiResponse = ApiRequests.fetchCollection(info);
            if (CoterieJsonParser.parsePaperListResult(msg, apiResponse)) {
                return msg;
            }
        } else {
            // For any other action the paper list endpoint is used, and its response goes straight
            // to the page parser below.
            apiResponse = ApiRequests.fetchPaperList(info);
        }
        if (CoterieJsonParser.parsePaperPageResult(msg, apiResponse, cleanData)) {
            return msg;
        }
        return msg;
    }

    /**
     * load paged list
     * @param info basic param information
     * @param isClean clean content
     * @return event message
     */
    public static EventMessage loadPagedList(PageParamInfo info, boolean isClean) {
        EventMessage msg = new EventMessage(false);
        ItemSet rm = new ItemSet();
        // The list is created before the request, so a successful response without a "list" array
        // still yields an ItemSet with an empty, non-null item list.
        rm.items = new ArrayList<>();
        ApiResponse apiResponse = ApiRequests.fetchTopicList(info);
        // A null response gets the network error text.
        if (apiResponse == null) {
            msg.setSecond(UiUtils.getString(R.string.http_network_error));
            msg.setFirst(false);
            return msg;
        }
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        // The page info is parsed with !isClean: a clearing load passes false and
                        // an appending load passes true. The other list loaders in this class pass
                        // true at all times.
                        rm.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(jsonObject, "reckon"), !isClean);
                        JSONArray array = JsonUtils.getJsonArray(jsonObject, "list");
                        if (array != null) {
                            // Entries are parsed one at a time. For example, with three entries
                            // where the middle one fails to parse, rm.items holds two, and the
                            // load still reports success.
                            for (int i = 0; i < array.size(); i++) {
                                TopicInfo item = new TopicInfo();
                                if (CoterieJsonParser.parseCoterieItem(JsonUtils.getJsonObjectAt(array, i), item)) {
                                    rm.items.add(item);
                                    // Only the "user" list (the action the pages set) mirrors
                                    // counts into the timer store and marks each topic. Items
                                    // that fail to parse are skipped and do not touch the store.
                                    if ("user".equals(info.getAction())) {
                                        StoreHolder.getTimerStore().setValue(item.id, item.followNum, false);
                                        StoreHolder.getTimerStore().setEnabled(item.id, true);
                                    }
                                }
                            }
                        }
                        // Success is reported even when "list" is missing, as long as the result
                        // object exists.
                        msg.setSecond(rm);
                        msg.setFirst(true);
                        return msg;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                // Parse failures and exceptions here report the network error text, whereas
                // loadDetail uses error_explain for the same situations.
                msg.setSecond(UiUtils.getString(R.string.http_network_error));
                msg.setFirst(false);
            } else {
                msg.setFirst(false);
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setFirst(false);
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }

    /**
     * load content summary
     * @param info basic param information
     * @return event message
     */
    public static EventMessage loadSummary(PageParamInfo info) {
        EventMessage msg = new EventMessage(false);
        // Any failure path in this method falls through to the cache lookup at the end, so a
        // stored copy can turn a failed request into success.
        ApiResponse apiResponse = ApiRequests.fetchJoinTopicList(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        // parseCoterieList is called with false; a null return means the JSON was
                        // unusable and leads to the error text below.
                        ItemSet rm = CoterieJsonParser.parseCoterieList(jsonObject, false);
                        if (rm != null) {
                            if (info.isCacheEnabled()) {
                                // The raw JSON is saved under the parameter's cache key only when
                                // caching is enabled; this same key is read back by loadKind7Model
                                // below.
                                ExtraDataDao.saveKind7Json(info.getCacheKey(), jsonObject);
                            }
                            msg.setSecond(rm);
                            msg.setFirst(true);
                            return msg;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                msg.setSecond(UiUtils.getString(R.string.http_network_error));
                msg.setFirst(false);
            } else {
                msg.setFirst(false);
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setFirst(false);
            msg.setSecond(apiResponse.jsonText);
        }
        // Reached only after a failure. A cached model replaces the error text and flips the flag
        // to true. Without one, the error text set above stays and the first slot keeps its
        // earlier value.
        if (info.isCacheEnabled()) {
            ItemSet rm = ExtraDataDao.loadKind7Model(info.getCacheKey());
            if (rm != null) {
                msg.setSecond(rm);
                msg.setFirst(true);
                return msg;
            }
        }
        return msg;
    }

    /**
     * load info authorization
     * @param info poll param information
     * @return event message
     */
    public static EventMessage loadInfo(PollParamInfo info) {
        EventMessage msg = new EventMessage(false);
        // On success, publishPoll yields an AuthToken, which goes into the third slot, with the
        // server's message in the second.
        ApiResponse apiResponse = ApiRequests.publishPoll(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        AuthToken token = new AuthToken();
                        if (JsonModelParser.parseServerInfo(jsonObject, token)) {
                            msg.setThird(token);
                            // The message of a successful response is passed along, so the caller
                            // can show the server's text as well as use the token.
                            msg.setSecond(apiResponse.getErrorMessage());
                            msg.setFirst(true);
                            return msg;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                msg.setSecond(UiUtils.getString(R.string.error_explain));
            } else {
                // The failed response is handed to dispatchEventMessage before its message is
                // copied; unlike the load methods, no error code is put in the third slot here.
                JsonModelParser.dispatchEventMessage(apiResponse);
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            // When enabled is false, only the second slot is set, with jsonText.
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }

    /**
     * load by record
     * @param info user param information
     * @return event message
     */
    public static EventMessage loadRecord(UserParamInfo info) {
        EventMessage msg = new EventMessage(false);
        // How the result of createTopic is read depends on info.step: step 1 expects login
        // parameters, and any other step expects a new id.
        ApiResponse apiResponse = ApiRequests.createTopic(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        if (info.step == 1) {
                            // parseLoginParams writes into info itself, so the caller reads the
                            // parsed values from the parameter object, not from msg.
                            if (JsonModelParser.parseLoginParams(jsonObject, info)) {
                                msg.setSecond(apiResponse.getErrorMessage());
                                msg.setFirst(true);
                                return msg;
                            }
                        } else {
                            // A missing id parses to the default 0 and fails the check. A positive
                            // id is written back into info, where the caller picks it up.
                            long id = JsonModelParser.parseIdOrDefault(jsonObject, 0L);
                            if (id > 0) {
                                info.setId(id);
                                msg.setSecond(apiResponse.getErrorMessage());
                                msg.setFirst(true);
                                return msg;
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                // Reached for a null result, a failed parse, a non-positive id or a logged
                // exception.
                msg.setSecond(UiUtils.getString(R.string.error_explain));
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }

    /**
     * update count
     * @param info content param information
     * @return event message
     */
    public static EventMessage adjustCount(ContentTypeParam info) {
        EventMessage msg = new EventMessage(false);
        // After the server accepts the change, the local count stores are updated so that the UI
        // reflects it without a reload.
        ApiResponse apiResponse = ApiRequests.setCoteriePraise(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                // Comments are tracked in the toggle store keyed by the content id; other content
                // uses the level store keyed by the item id, the same store that loadDetail fills
                // with praise counts.
                if (info.isComment()) {
                    StoreHolder.getToggleStore().setEnabled(info.getContentId(), info.getSelected());
                    // A count of -1 or less skips the count update, but the enabled flag above is
                    // still set. Example: count 4 and selected stores 5, and info.count itself
                    // becomes 5 because of the pre-increment.
                    if (info.count > -1) {
                        if (info.getSelected()) {
                            StoreHolder.getToggleStore().setValue(info.getContentId(), ++info.count, false);
                        } else {
                            // When deselecting at count 0, no value is written, so a stored count
                            // never drops below zero through this path.
                            if (info.count > 0) {
                                StoreHolder.getToggleStore().setValue(info.getContentId(), --info.count, false);
                            }
                        }
                    }
                } else {
                    StoreHolder.getLevelStore().setEnabled(info.getId(), info.getSelected());
                    if (info.count > -1) {
                        if (info.getSelected()) {
                            StoreHolder.getLevelStore().setValue(info.getId(), ++info.count, false);
                        } else {
                            if (info.count > 0) {
                                StoreHolder.getLevelStore().setValue(info.getId(), --info.count, false);
                            }
                        }
                        // The adjusted count is also written through setInt2 under the item id.
                        // This happens on every pass through the count block, including a deselect
                        // at 0 that left the count unchanged.
                        ExtraInfoStore.setInt2(info.getId(), info.count);
                    }
                }
                // Success is reported once the request succeeds, whether or not any count was
                // changed.
                msg.setFirst(true);
                return msg;
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }

    /**
     * update status counter
     * @param info status param information
     * @return event message
     */
    public static EventMessage updateCounter(BaseStatusParamInfo info) {
        // This one uses the no-argument constructor, and every path sets the first slot
        // explicitly.
        EventMessage resultMessage = new EventMessage();
        ApiResponse apiResponse = ApiRequests.setFollow(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                resultMessage.setFirst(true);
                // The timer store holds follow state. loadPagedList seeds it with followNum for
                // the "user" list, and this method adjusts it after a follow or unfollow.
                StoreHolder.getTimerStore().setEnabled(info.getId(), info.getSelected());
                // The same count rules apply as in adjustCount: counts below 0 are skipped, the
                // value is not decremented below 0, and info.count is changed in place.
                if (info.count > -1) {
                    if (info.getSelected()) {
                        StoreHolder.getTimerStore().setValue(info.getId(), ++info.count, false);
                    } else {
                        if (info.count > 0) {
                            StoreHolder.getTimerStore().setValue(info.getId(), --info.count, false);
                        }
                    }
                }
            } else {
                // The failed response is handed to dispatchEventMessage before its code and
                // message are copied into the result.
                JsonModelParser.dispatchEventMessage(apiResponse);
                resultMessage.setFirst(false);
                resultMessage.setThird(apiResponse.getCode());
                resultMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            resultMessage.setFirst(false);
            resultMessage.setSecond(apiResponse.jsonText);
        }
        return resultMessage;
    }

    /**
     * update status
     * @param info status param information
     * @return event message
     */
    public static EventMessage updateState(BaseStatusParamInfo info) {
        EventMessage msg = new EventMessage();
        // A vote touches no local store; the result only carries the outcome, plus a code and
        // message on failure.
        ApiResponse apiResponse = ApiRequests.setVote(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                msg.setFirst(true);
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                msg.setFirst(false);
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setFirst(false);
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }

    /**
     * load detail by type
     */
    public static EventMessage loadDetailByType(BaseParamInfo info) {
        EventMessage msg = new EventMessage(false);
        // The response is read according to info.stage: stage 1 must parse into an AuthToken, and
        // any other stage succeeds as soon as the result object is non-null.
        ApiResponse apiResponse = ApiRequests.commentCoterie(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        if (info.stage == 1) {
                            AuthToken token = new AuthToken();
                            if (JsonModelParser.parseServerInfo(jsonObject, token)) {
                                msg.setThird(token);
                                msg.setSecond(apiResponse.getErrorMessage());
                                msg.setFirst(true);
                                return msg;
                            }
                        } else {
                            msg.setSecond(apiResponse.getErrorMessage());
                            msg.setFirst(true);
                            return msg;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                // Reached for a null result, a failed token parse at stage 1, or a logged
                // exception.
                msg.setSecond(UiUtils.getString(R.string.error_explain));
            } else {
                // The failed response goes to dispatchEventMessage first; only the message is
                // copied, and no code is set.
                JsonModelParser.dispatchEventMessage(apiResponse);
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }
    /**
     * load snapshot
     * @param id snapshot id
     * @return event message carrying the snapshot list info
     */
    public static EventMessage loadSnapshot(long id) {
        EventMessage msg = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchTopicIndex(id);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                ItemDetailList set = new ItemDetailList();
                try {
                    JSONObject jObject = apiResponse.getResult();
                    // Success requires both a non-null result and a successful parseCoterieDetail,
                    // which fills set in place.
                    if (jObject != null && CoterieJsonParser.parseCoterieDetail(jObject, set)) {
                        msg.setSecond(set);
                        msg.setFirst(true);
                        // The raw JSON is stored after the message is filled;
                        // DetailStore.loadDetail below reads it back by id when a later request
                        // fails.
                        DetailStore.saveDetailJson(set, jObject);
                        return msg;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                msg.setSecond(UiUtils.getString(R.string.http_network_error));
                msg.setFirst(false);
            } else {
                msg.setFirst(false);
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setFirst(false);
            msg.setSecond(apiResponse.jsonText);
        }
        // Reached only after a failure. A cached list replaces the error text and sets success,
        // while any code put in the third slot above stays there.
        ItemDetailList set = DetailStore.loadDetail(id);
        if (set != null) {
            msg.setSecond(set);
            msg.setFirst(true);
        }
        return msg;
    }

    /**
     * load report
     */
    public static EventMessage loadReport(NewOldParamInfo info) {
        EventMessage msg = new EventMessage(false);
        // Comments are gathered into a ChatSession: page info from "reckon" and one ChatRecord per
        // list entry that parseFeedFields accepts.
        ApiResponse apiResponse = ApiRequests.fetchCoterieComments(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        ChatSession session = new ChatSession();
                        session.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(jsonObject, "reckon"), true);
                        JSONArray array = JsonUtils.getJsonArray(jsonObject, "list");
                        if (array != null) {
                            // The records list is created only when "list" is present; otherwise
                            // this method leaves session.records unassigned.
                            session.records = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                ChatRecord record = new ChatRecord();
                                // Entries that fail parseFeedFields are dropped, and the rest keep
                                // their order from the array.
                                if (JsonModelParser.parseFeedFields(JsonUtils.getJsonObjectAt(array, i), record)) {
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
                // Unlike loadPagedList, parse failures here report error_explain rather than the
                // network error text.
                msg.setSecond(UiUtils.getString(R.string.error_explain));
                msg.setFirst(false);
            } else {
                msg.setFirst(false);
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setFirst(false);
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }

    /**
     * load overview
     */
    public static EventMessage loadOverview(PageParamInfo info) {
        EventMessage msg = new EventMessage(false);
        // Users who praised an item are read into a ChatListInfo, with page info from "reckon" and
        // one ChatItem per entry accepted by parseUpdateData.
        ApiResponse apiResponse = ApiRequests.fetchPraiseUsers(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        ChatListInfo ci = new ChatListInfo();
                        ci.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(jsonObject, "reckon"), true);
                        JSONArray array = JsonUtils.getJsonArray(jsonObject, "list");
                        if (array != null) {
                            // As in loadReport, ci.items is assigned only when the response has a
                            // "list" array.
                            ci.items = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                ChatItem item = new ChatItem();
                                if (JsonModelParser.parseUpdateData(JsonUtils.getJsonObjectAt(array, i), item)) {
                                    ci.items.add(item);
                                }
                            }
                        }
                        msg.setSecond(ci);
                        msg.setFirst(true);
                        return msg;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                msg.setSecond(UiUtils.getString(R.string.error_explain));
                msg.setFirst(false);
            } else {
                msg.setFirst(false);
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setFirst(false);
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }

    /**
     * load statistics
     */
    public static EventMessage loadStatistics(PageParamInfo info) {
        EventMessage msg = new EventMessage(false);
        // Hot users of a topic are read into an ItemBundle of CycleStats; an entry is added only
        // when parseCycleStats accepts it.
        ApiResponse apiResponse = ApiRequests.fetchTopicHotUsers(info);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        ItemBundle set = new ItemBundle();
                        set.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(jsonObject, "reckon"), true);
                        JSONArray array = JsonUtils.getJsonArray(jsonObject, "list");
                        if (array != null) {
                            set.items = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                CycleStats item = new CycleStats();
                                if (CoterieJsonParser.parseCycleStats(JsonUtils.getJsonObjectAt(array, i), item)) {
                                    set.items.add(item);
                                }
                            }
                        }
                        // Success is reported once the result object exists, even when "list" was
                        // absent or every entry failed to parse.
                        msg.setSecond(set);
                        msg.setFirst(true);
                        return msg;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                msg.setSecond(UiUtils.getString(R.string.error_explain));
                msg.setFirst(false);
            } else {
                msg.setFirst(false);
                msg.setThird(apiResponse.getCode());
                msg.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            msg.setFirst(false);
            msg.setSecond(apiResponse.jsonText);
        }
        return msg;
    }
}
