/*
 * Wraps the dynamic-feed, comment, praise, vote and pin calls from ApiRequests into an
 * EventMessage. The first slot is the success flag, the second holds a payload or user-facing
 * text, and the third holds a status code or parsed server info. Most methods follow the same
 * ladder. A disabled response returns its raw jsonText. An unsuccessful one returns the server's
 * error message, often after being passed to JsonModelParser.dispatchEventMessage. A successful
 * one is parsed in a try block whose exceptions are logged and replaced by a generic string.
 * Parsed posts and praise counts are also written to BasicStores and TagInfoStore, keeping local
 * copies in step with the server.
 */
package com.torleto.client.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.cache.BasicStores;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.config2.PostJsonParser;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.feed.StatsPage;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.chat.ChatSession;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.param.BaseParamInfo;
import com.torleto.client.model.param.BaseStatusParamInfo;
import com.torleto.client.model.param.ChoiceParam;
import com.torleto.client.model.param.ContentTypeParam;
import com.torleto.client.model.param.NewOldParamInfo;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.storage.TagInfoStore;
import com.torleto.jtycore.R;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class DataService extends ParamService {

    /**
     * Publishes a dynamic. When the param's level is 1, the result must also parse into an
     * AuthToken, which is returned in the third slot. At any other level, a non-null result is
     * enough for success.
     */
    public static EventMessage loadStatus(ChoiceParam param){
        EventMessage message = new EventMessage(false);
        ApiResponse response = ApiRequests.publishDynamic(param);
        if(response.enabled){
            if(response.isSuccess() ){
                try {
                    JSONObject json = response.getResult();
                    if (json != null) {
                        // If parseServerInfo returns false at level 1, the method falls through to
                        // the generic error string even though the server reported success.
                        if (param.getLevel() == 1) {
                            AuthToken serverInfo = new AuthToken();
                            if (JsonModelParser.parseServerInfo(json, serverInfo)) {
                                message.setThird(serverInfo);
                                message.setSecond(response.getErrorMessage());
                                message.setFirst(true);
                                return message;
                            }
                        } else {
                            message.setSecond(response.getErrorMessage());
                            message.setFirst(true);
                            return message;
                        }
                    }
                }catch (Exception e){
                    AppLogs.logException(e);
                }
                // Reached when the result is null, the token fails to parse, or parsing threw.
                message.setSecond(UiUtils.getString(R.string.error_explain));
            }else{
                JsonModelParser.dispatchEventMessage(response);
                message.setSecond(response.getErrorMessage());
            }
        }else{
            // A disabled response carries its raw body text instead of a parsed error message.
            message.setSecond(response.jsonText);
        }
        return message;
    }


    /**
     * Loads one page of posts. For the "UserDynamic" action, PostJsonParser gets the first chance
     * to fill the message. If it returns false, the same response is parsed below into a
     * StatsPage. Any other action goes to the paper-list endpoint and is always parsed below.
     */
    public static EventMessage loadRecords(PageParamInfo info, boolean fromScroll) {

        EventMessage message = new EventMessage(false);
        ApiResponse response;
        // Calling equals on getAction means a null action throws here rather than taking the
        // paper-list branch.
        if (info.getAction().equals("UserDynamic")) {
            response = ApiRequests.fetchDynamicList(info);
            if (PostJsonParser.parsePostListResult(message, response, fromScroll)) {
                return message;
            }
        } else {
            response = ApiRequests.fetchDynamicPaperList(info);
        }

        // This is the only method here that checks for a null response, and it reports one as a
        // network error.
        if (response == null) {
            message.setSecond(UiUtils.getString(R.string.http_network_error));
            message.setFirst(false);
        } else if (response.enabled) {
            if (response.isSuccess() ) {
                try {
                    JSONObject json = response.getResult();
                    if (json != null) {
                        StatsPage page = new StatsPage();
                        page.items = new ArrayList();
                        // The page info is parsed with !fromScroll. A scroll-triggered load passes
                        // false and a fresh load passes true.
                        page.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(json, "reckon"), !fromScroll);
                        JSONArray jsonData = JsonUtils.getJsonArray(json, "list");
                        Stats instance;
                        if (jsonData != null) {
                            // Entries that fail parsePostWrapper are skipped, so the page can hold
                            // fewer items than the array. For example, a list of 10 with 2
                            // malformed entries yields 8 items. The raw JSON of each kept entry is
                            // also saved through TagInfoStore.
                            for (int i = 0; i < jsonData.size(); i++) {
                                instance = new Stats();
                                if (PostJsonParser.parsePostWrapper(JsonUtils.getJsonObjectAt(jsonData, i), instance)) {
                                    TagInfoStore.saveTagInfoJson(instance, JsonUtils.getJsonObjectAt(jsonData, i));
                                    page.items.add(instance);
                                }
                            }
                        }
                        // A missing list array still counts as success, with an empty items list.
                        message.setSecond(page);
                        message.setFirst(true);
                        return message;
                    }
                }catch (Exception e){
                    AppLogs.logException(e);
                }
                // After a parse failure, the response code goes in the third slot next to the
                // generic network error.
                message.setSecond(UiUtils.getString(R.string.http_network_error));
                message.setThird(response.getCode());
                message.setFirst(false);
            } else {
                message.setFirst(false);
                message.setThird(response.getCode());
                message.setSecond(response.getErrorMessage());
            }
        } else {
            message.setFirst(false);
            message.setThird(response.getCode());
            message.setSecond(response.jsonText);
        }
        return message;
    }


    /**
     * Fetches one post by id. On success, it writes the post's count, score and rank to the value
     * store and saves its JSON before returning it.
     */
    public static EventMessage loadItem(long itemId) {
        EventMessage message = new EventMessage(false);
        ApiResponse response = ApiRequests.fetchDynamicInfo(String.valueOf(itemId));
        if (response.enabled) {
            if (response.isSuccess() ) {
                try {
                    JSONObject json = response.getResult();
                    if (json != null) {
                        Stats post = new Stats();
                        if(PostJsonParser.parsePostWrapper(json, post)) {
                            // These three writes are keyed by the post's createTime, not by
                            // itemId.
                            BasicStores.getValueStore().setValue(post.createTime, post.count, false);
                            BasicStores.getValueStore().sendRemote(post.createTime, post.score, false);
                            BasicStores.getValueStore().setLevel(post.createTime, post.rank, false);
                            TagInfoStore.saveTagInfoJson(post, json);
                            message.setSecond(post);
                            message.setFirst(true);
                            return message;
                        }
                    }
                }catch (Exception e){
                    AppLogs.logException(e);
                }
                // After a failed parse, the generic error is returned and updateCache(true) is
                // called on the response.
                message.setSecond(UiUtils.getString(R.string.error_explain));
                response.updateCache(true);
            } else {
                message.setThird(response.getCode());
                message.setSecond(response.getErrorMessage());
            }
        }else if(response.timeout == 304){
            // Not modified: fall back to the locally stored copy
            Stats post = TagInfoStore.loadTagInfo(itemId);
            // With no stored copy, a 304 is reported as a generic error and the first slot stays
            // false.
            if(post != null){
                message.setSecond(post);
                message.setFirst(true);
                return message;
            }
            message.setSecond(UiUtils.getString(R.string.error_explain));
        }else{
            message.setFirst(false);
            message.setSecond(response.jsonText);
        }
        return message;
    }

    /**
     * Loads a comment thread into a ChatSession. Page info is parsed with true here no matter how
     * the load was triggered, unlike loadRecords.
     */
    public static EventMessage loadList(NewOldParamInfo params) {
        EventMessage message = new EventMessage(false);
        ApiResponse response =  ApiRequests.fetchDynamicComments(params);
        if (response.enabled) {
            if (response.isSuccess()) {
                try {
                    JSONObject json = response.getResult();
                    if (json != null) {
                        ChatSession discuss = new ChatSession();
                        discuss.info = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(json, "reckon"), true);
                        JSONArray jsonData = JsonUtils.getJsonArray(json, "list");
                        ChatRecord instance;
                        if (jsonData != null) {
                            // records is only assigned when a list array is present. Entries
                            // rejected by parseFeedFields are dropped without an error.
                            discuss.records = new ArrayList();
                            for (int i = 0; i < jsonData.size(); i++) {
                                instance = new ChatRecord();
                                if (JsonModelParser.parseFeedFields(JsonUtils.getJsonObjectAt(jsonData, i), instance)) {
                                    discuss.records.add(instance);
                                }
                            }
                        }
                        message.setSecond(discuss);
                        message.setFirst(true);
                        return message;
                    }
                }catch (Exception e){
                    AppLogs.logException(e);
                }
                // Covers a null result and any parse exception alike.
                message.setSecond(UiUtils.getString(R.string.error_explain));
                message.setFirst(false);
            } else {
                message.setFirst(false);
                message.setThird(response.getCode());
                message.setSecond(response.getErrorMessage());
            }
        } else {
            message.setFirst(false);
            message.setSecond(response.jsonText);
        }
        return message;
    }

    /**
     * Sends a praise toggle and mirrors it locally. Comments update the flag store, keyed by
     * content id. Other content updates the value store, keyed by id.
     */
    public static EventMessage adjustCount(ContentTypeParam params) {
        EventMessage message = new EventMessage(false);
        ApiResponse response = ApiRequests.setDynamicPraise(params);
        if (response.enabled) {
            if (response.isSuccess()) {
                if (params.isComment()) {
                    BasicStores.getFlagStore().setEnabled(params.getContentId(), params.getSelected());
                    // A negative count skips the count update, and only the enabled state is
                    // stored. With a count of 5, selecting stores 6. With a count of 0,
                    // deselecting writes nothing, so the count cannot drop below zero.
                    if (params.count > -1) {
                        if (params.getSelected()) {
                            // The pre-increment changes params.count itself, so the caller's param
                            // object holds the new value afterwards.
                            BasicStores.getFlagStore().setValue(params.getContentId(), ++params.count, false);
                        } else if (params.count > 0) {
                            BasicStores.getFlagStore().setValue(params.getContentId(), --params.count, false);
                        }
                    }
                } else {
                    BasicStores.getValueStore().setEnabled(params.getId(), params.getSelected());
                    if (params.count > -1) {
                        if (params.getSelected()) {
                            BasicStores.getValueStore().setValue(params.getId(), ++params.count, false);
                        } else if (params.count > 0) {
                            BasicStores.getValueStore().setValue(params.getId(), --params.count, false);
                        }
                        // The post's count is also written to TagInfoStore, even when it was 0 and
                        // a deselect left it unchanged.
                        TagInfoStore.setInt2(params.getId(), params.count);
                    }
                }
                // Success carries no payload; the second slot is left unset.
                message.setFirst(true);
                return message;
            } else {
                // The failed response is handed to the shared dispatcher before its message is
                // copied into the reply.
                JsonModelParser.dispatchEventMessage(response);
                message.setSecond(response.getErrorMessage());
            }
        } else {
            message.setSecond(response.jsonText);
        }
        return message;
    }

    /**
     * Follows the same steps as loadStatus but posts a comment, with param.stage in place of
     * level. Stage 1 requires a parsable AuthToken; other stages succeed on any non-null result.
     */
    public static EventMessage loadDetail(BaseParamInfo param){
        EventMessage message = new EventMessage(false);
        ApiResponse response = ApiRequests.commentDynamic(param);
        if(response.enabled){
            if(response.isSuccess() ){
                try {
                    JSONObject json = response.getResult();
                    if (json != null) {
                        if (param.stage == 1) {
                            AuthToken serverInfo = new AuthToken();
                            if (JsonModelParser.parseServerInfo(json, serverInfo)) {
                                message.setThird(serverInfo);
                                message.setSecond(response.getErrorMessage());
                                message.setFirst(true);
                                return message;
                            }
                        } else {
                            message.setSecond(response.getErrorMessage());
                            message.setFirst(true);
                            return message;
                        }
                    }
                }catch (Exception e){
                    AppLogs.logException(e);
                }
                // Reached when the result is null, the token fails to parse, or parsing threw.
                message.setSecond(UiUtils.getString(R.string.error_explain));
            }else{
                JsonModelParser.dispatchEventMessage(response);
                message.setSecond(response.getErrorMessage());
            }
        }else{
            message.setSecond(response.jsonText);
        }
        return message;
    }

    /**
     * Casts a vote. It builds the message with the no-argument constructor, unlike the other
     * methods, but every branch sets the first slot explicitly. Success carries no payload.
     */
    public static EventMessage performAction(BaseStatusParamInfo params){
        EventMessage message = new EventMessage();
        ApiResponse response = ApiRequests.setVote(params);
        if(response.enabled){
            if(response.isSuccess() ){
                message.setFirst(true);
            }else{
                JsonModelParser.dispatchEventMessage(response);
                message.setFirst(false);
                // The response code goes in the third slot so callers can tell failure kinds
                // apart.
                message.setThird(response.getCode());
                message.setSecond(response.getErrorMessage());
            }
        }else{
            message.setFirst(false);
            message.setSecond(response.jsonText);
        }
        return message;
    }


    /**
     * Pins a post. On success, num is recorded through UserTipsPrefs.setDynamicSetTopId, so the
     * pinned id is kept locally.
     */
    public static EventMessage fetchLink(long num, long lastId, boolean synced) {
        EventMessage message = new EventMessage(false);
        ApiResponse response = ApiRequests.setPaperTop(num, lastId, synced);
        if (response.enabled) {
            if (response.isSuccess()) {
                UserTipsPrefs.setDynamicSetTopId(num);
                message.setFirst(true);
                return message;
            } else {
                JsonModelParser.dispatchEventMessage(response);
                // A failed pin can still carry a body, and its "link" value becomes the second
                // slot. That slot stays unset when the body is null.
                JSONObject body = response.getResult();
                if (body != null) {
                    message.setSecond(JsonUtils.getString(body, "link"));
                }
                message.setFirst(false);
            }
        } else {
            // Unlike the other methods, a disabled response here leaves the second slot empty
            // rather than copying jsonText.
            message.setFirst(false);
        }
        return message;
    }


}
