/*
 * Wraps content requests from ApiRequests in static methods that each return an EventMessage,
 * whose first slot is the success flag and whose second holds the parsed model or a message; some
 * paths put a code or token in the third slot. Most methods branch three ways. A response whose
 * enabled flag is false reports its raw jsonText. A response that is not successful reports its
 * error message. A successful response is parsed through JsonModelParser or FeedParser, and any
 * exception is logged and turned into the generic error_explain string. loadDetail writes to
 * ProfileCache, and updateLikeCount writes to the MixedStores switch and counter stores.
 */
package com.torleto.client.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.config2.FeedParser;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.storage.ProfileCache;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.ExtraParam;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.jtycore.R;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class ContentApi extends ParamService {
    /**
     * Builds a ChatListInfo from the "reckon" page object and the "list" array of the
     * fetchThinkUsers response. Entries that parseUpdateData rejects are dropped, so a five-entry
     * list with one rejected entry yields four items. A missing "list" array still counts as
     * success, and items is then not assigned.
     */
    public static EventMessage loadListing(PageParamInfo tokenParam) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchThinkUsers(tokenParam);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        ChatListInfo chatListInfo = new ChatListInfo();
                        // The second argument is always true in this class, while FeedApi passes
                        // !isFirstPage.
                        chatListInfo.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(jsonObject, "reckon"), true);
                        JSONArray records = JsonUtils.getJsonArray(jsonObject, "list");
                        if (records != null) {
                            chatListInfo.items = new ArrayList<>();
                            for (int i = 0; i < records.size(); i++) {
                                ChatItem chatItem = new ChatItem();
                                if (JsonModelParser.parseUpdateData(JsonUtils.getJsonObjectAt(records, i), chatItem)) {
                                    chatListInfo.items.add(chatItem);
                                }
                            }
                        }
                        eventMessage.setSecond(chatListInfo);
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                // Reached when getResult is null or parsing threw. Both cases become the generic
                // error_explain text, so the raw exception never reaches the returned message.
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                eventMessage.setFirst(false);
            } else {
                eventMessage.setFirst(false);
                // The server code goes in the third slot and the message in the second, so the two
                // can be read apart.
                eventMessage.setThird(apiResponse.getCode());
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            // A response that is not enabled passes its raw jsonText through as the message.
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * Follows the same flow as loadListing over fetchPaperComments. It fills a ChatSession whose
     * info and records come from "reckon" and "list", and parseFeedFields decides which records
     * are kept.
     */
    public static EventMessage loadRecords(NewOldParamInfo newOldParamInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchPaperComments(newOldParamInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        ChatSession chatSession = new ChatSession();
                        chatSession.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(jsonObject, "reckon"), true);
                        JSONArray records = JsonUtils.getJsonArray(jsonObject, "list");
                        if (records != null) {
                            chatSession.records = new ArrayList<>();
                            for (int i = 0; i < records.size(); i++) {
                                ChatRecord chatRecord = new ChatRecord();
                                if (JsonModelParser.parseFeedFields(JsonUtils.getJsonObjectAt(records, i), chatRecord)) {
                                    chatSession.records.add(chatRecord);
                                }
                            }
                        }
                        eventMessage.setSecond(chatSession);
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                eventMessage.setFirst(false);
            } else {
                eventMessage.setFirst(false);
                eventMessage.setThird(apiResponse.getCode());
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * Type 1 returns an AuthToken in the second slot and the server message in the third. Every
     * other type succeeds only when the result holds an id above 0, and then puts the message in
     * the second slot. The return value of parseServerInfo is not checked, so type 1 succeeds
     * whenever the result object is non-null.
     */
    public static EventMessage loadItem(ExtraParam paramInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.publishDelivery(paramInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        if (paramInfo.type == 1) {
                            AuthToken authToken = new AuthToken();
                            JsonModelParser.parseServerInfo(jsonObject, authToken);
                            eventMessage.setSecond(authToken);
                            eventMessage.setThird(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);
                            return eventMessage;
                        }
                        // With 0 as the default, an unreadable id falls through to the
                        // error_explain branch, as does any id of 0 or below.
                        long id = JsonModelParser.parseIdOrDefault(jsonObject, 0L);
                        if (id > 0) {
                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setFirst(false);
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
            } else {
                // Unlike loadListing, a failed response is also handed to dispatchEventMessage,
                // and no code is put in the third slot.
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setFirst(false);
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * Fetches one paper by id and fills a ChatSessionInfo with FeedParser. On success it stores
     * both the model and its raw JSON through ProfileCache, which the 304 branch below reads back
     * with loadRecord(id).
     */
    public static EventMessage loadDetail(long id) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchPaperInfo(String.valueOf(id));
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        ChatSessionInfo chatSessionInfo = new ChatSessionInfo();
                        if (FeedParser.fillFeed(jsonObject, chatSessionInfo)) {
                            eventMessage.setSecond(chatSessionInfo);
                            eventMessage.setFirst(true);
                            // Caching runs only after fillFeed has accepted the JSON, so this path
                            // never saves a model that fillFeed rejected.
                            ProfileCache.saveRecord(chatSessionInfo, jsonObject);
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
                // Runs only after a null result, a rejected feed or a parse exception, not after a
                // non-success response.
                apiResponse.updateCache(true);
            } else {
                // As in loadListing, the code goes in the third slot and the message in the
                // second.
                eventMessage.setThird(apiResponse.getCode());
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else if (apiResponse.timeout == 304) {
            // Not modified: fall back to the locally cached copy
            ChatSessionInfo chatSessionInfo = ProfileCache.loadRecord(id);
            // A cache miss reports error_explain rather than jsonText, unlike the other
            // not-enabled case.
            if (chatSessionInfo != null) {
                eventMessage.setSecond(chatSessionInfo);
                eventMessage.setFirst(true);
                return eventMessage;
            }
            eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
        } else {
            eventMessage.setFirst(false);
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * After a successful setPaperPraise call, mirrors the new selected state and count into a
     * local store. Comments use the switch store keyed by content id, and everything else uses the
     * counter store keyed by id. The count on the param object is changed in place as well.
     */
    public static EventMessage updateLikeCount(ContentTypeParam contentTypeParam) {
        EventMessage ret = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setPaperPraise(contentTypeParam);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                if (contentTypeParam.isComment()) {
                    MixedStores.getSwitchStore().setEnabled(contentTypeParam.getContentId(), contentTypeParam.getSelected());
                    // A count below 0 skips the count update, but the selected state above is
                    // still stored. With count 4 and selected, the count becomes 5. With count 4
                    // and unselected, it becomes 3. With count 0 and unselected, it stays 0 and
                    // nothing is written, so the stored count never goes below 0.
                    if (contentTypeParam.count > -1) {
                        if (contentTypeParam.getSelected()) {
                            contentTypeParam.count++;
                            MixedStores.getSwitchStore().setValue(contentTypeParam.getContentId(), contentTypeParam.count, false);
                        } else {
                            if (contentTypeParam.count > 0) {
                                contentTypeParam.count--;
                                MixedStores.getSwitchStore().setValue(contentTypeParam.getContentId(), contentTypeParam.count, false);
                            }
                        }
                    }
                } else {
                    // Same rules as the comment branch, but keyed by getId() and written to the
                    // counter store.
                    MixedStores.getCounterStore().setEnabled(contentTypeParam.getId(), contentTypeParam.getSelected());
                    if (contentTypeParam.count > -1) {
                        if (contentTypeParam.getSelected()) {
                            contentTypeParam.count++;
                            MixedStores.getCounterStore().setValue(contentTypeParam.getId(), contentTypeParam.count, false);
                        } else {
                            if (contentTypeParam.count > 0) {
                                contentTypeParam.count--;
                                MixedStores.getCounterStore().setValue(contentTypeParam.getId(), contentTypeParam.count, false);
                            }
                        }
                    }
                }
                ret.setFirst(true);
                return ret;
            }
            // Reached only when the response is enabled but not successful. The failure is
            // dispatched and its message returned.
            JsonModelParser.dispatchEventMessage(apiResponse);
            ret.setSecond(apiResponse.getErrorMessage());
        } else {
            ret.setSecond(apiResponse.jsonText);
        }
        return ret;
    }

    /**
     * Posts a comment through commentPaper. Stage 1 must yield an AuthToken that parseServerInfo
     * accepts, which is returned in the third slot with the server message in the second. This is
     * the reverse of loadItem's slot layout. Any other stage succeeds on any non-null result.
     */
    public static EventMessage loadCount(BaseParamInfo baseParamInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.commentPaper(baseParamInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        if (baseParamInfo.stage == 1) {
                            AuthToken authToken = new AuthToken();
                            if (JsonModelParser.parseServerInfo(jsonObject, authToken)) {
                                eventMessage.setThird(authToken);
                                eventMessage.setSecond(apiResponse.getErrorMessage());
                                eventMessage.setFirst(true);
                                return eventMessage;
                            }
                        } else {
                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                // Covers a null result, an AuthToken that stage 1 rejected, and any parse
                // exception.
                eventMessage.setSecond(UiUtils.getString(R.string.error_explain));
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }
}
