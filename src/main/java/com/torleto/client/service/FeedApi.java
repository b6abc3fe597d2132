/*
 * Loads user lists, CP data and rankings, and sends a few user actions. Each ApiRequests response
 * becomes an EventMessage with a success flag in the first slot and a model or message in the
 * second. The list loaders parse a "list" array plus "reckon" page info, and most pass
 * !isFirstPage to parsePageInfo. Loaders that return full UserDetail profiles save every profile
 * except the current user's through UserProfileDao and register it with ChatCache. CP info is
 * saved with UserProfileDao.saveRank, which lets loadCpInfo answer a 304 from loadRank. Failures
 * are logged, dispatched through JsonModelParser or only reported, depending on the method.
 */
package com.torleto.client.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.config2.UserParser;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.MatchCondition;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.cp.ChatListInfo;
import com.torleto.client.model.cp.CpInfo;
import com.torleto.client.model.page.PageResult;
import com.torleto.client.model.param.CategoryParam;
import com.torleto.client.model.param.PageParamInfo;
import com.torleto.client.model.param.PlayStateInfo;
import com.torleto.client.model.param.TokenParamInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.List;

public class FeedApi extends ParamService {
    /**
     * Chooses the filtered recommend call when matchCondition is given and the plain one when it
     * is null. Both responses are parsed the same way into a PageResult of UserDetail entries.
     */
    public static EventMessage loadFeed(PageParamInfo pageParamInfo, MatchCondition matchCondition, boolean isFirstPage) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse;
        if (matchCondition != null) {
            apiResponse = ApiRequests.fetchRecommUsersByCondition(pageParamInfo, matchCondition);
        } else {
            apiResponse = ApiRequests.fetchRecommUsers(pageParamInfo);
        }
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        JSONArray records = JsonUtils.getJsonArray(jsonObject, "list");
                        if (records != null) {
                            PageResult ret = new PageResult();
                            ret.items = new ArrayList<>();
                            // Passing !isFirstPage means the first page gets false and later pages
                            // get true.
                            ret.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(apiResponse.getResult(), "reckon"), !isFirstPage);
                            String nextCursorToken = JsonUtils.getString(apiResponse.getResult(), "hashToken");
                            // When the response has no "hashToken", nextCursor keeps whatever
                            // value PageResult starts with.
                            if (nextCursorToken != null) {
                                ret.nextCursor = nextCursorToken;
                            }
                            for (int i = 0; i < records.size(); i++) {
                                JSONObject jsonObject1 = JsonUtils.getJsonObjectAt(records, i);
                                if (jsonObject1 != null) {
                                    UserDetail privateProfile = new UserDetail();
                                    UserParser.fillUserProfile(privateProfile, jsonObject1);
                                    // The profile's timestamp field is compared with
                                    // UserSession.userId. A matching entry is still listed but is
                                    // not saved.
                                    if (privateProfile.timestamp != UserSession.userId) {
                                        UserProfileDao.saveProfile(privateProfile);
                                    }
                                    // Called for every entry, including the one matching the
                                    // current user.
                                    ChatCache.getInstance().loadUser(privateProfile.timestamp, true);
                                    ret.items.add(privateProfile);
                                }
                            }
                            eventMessage.setFirst(true);
                            eventMessage.setSecond(ret);
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    // After an exception, a null result or a missing list, no message is set here.
                    // Only non-success and disabled responses get one.
                    AppLogs.logException(e);
                }
            } else {
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }

    /**
     * Returns nearby users as ChatItem cards, and fillUserCard decides which are kept. Unlike
     * loadFeed, nothing is saved to UserProfileDao or ChatCache.
     */
    public static EventMessage loadFeedPage(PageParamInfo pageParamInfo, MatchCondition matchCondition, boolean isFirstPage) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchNearbyUsers(pageParamInfo, matchCondition);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        ChatListInfo chatListInfo = new ChatListInfo();
                        chatListInfo.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(jsonObject, "reckon"), !isFirstPage);
                        JSONArray records = JsonUtils.getJsonArray(jsonObject, "list");
                        if (records != null) {
                            chatListInfo.items = new ArrayList<>();
                            for (int i = 0; i < records.size(); i++) {
                                ChatItem chatItem = new ChatItem();
                                if (UserParser.fillUserCard(JsonUtils.getJsonObjectAt(records, i), chatItem)) {
                                    chatListInfo.items.add(chatItem);
                                }

                            }
                        }
                        // A missing "list" array still counts as success, and items is then not
                        // assigned.
                        eventMessage.setSecond(chatListInfo);
                        eventMessage.setFirst(true);
                        return eventMessage;
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
            } else {
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        // Every path that did not return success ends here, clearing the flag explicitly.
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * There is no try block, so any exception raised while parsing the result reaches the caller.
     * getResult is passed to JsonUtils without a null check.
     */
    public static EventMessage loadFeedById(long userId, PageParamInfo pageParamInfo, MatchCondition matchCondition, boolean isFirstPage) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchTagUsers(userId, pageParamInfo, matchCondition);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                ChatListInfo chatListInfo = new ChatListInfo();
                chatListInfo.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(apiResponse.getResult(), "reckon"), !isFirstPage);
                JSONArray records = JsonUtils.getJsonArray(apiResponse.getResult(), "list");
                if (records != null) {
                    chatListInfo.items = new ArrayList<>();
                    for (int i = 0; i < records.size(); i++) {
                        ChatItem chatItem = new ChatItem();
                        if (UserParser.fillUserCard(JsonUtils.getJsonObjectAt(records, i), chatItem)) {
                            chatListInfo.items.add(chatItem);
                        }
                        // Sets the card's id from the entry's "updateAt" value, or 0 when that key
                        // is absent.
                        chatItem.id = JsonUtils.getLongOr((JSONObject) records.get(i), "updateAt", 0L);
                    }
                }
                eventMessage.setSecond(chatListInfo);
                eventMessage.setFirst(true);
                return eventMessage;
            } else {
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Works like loadFeed over fetchSocialCpList. Each profile also gets a CpInfo whose coverUrl
     * comes from "cpCoverUrl", and its userId is copied from timestamp before saving.
     */
    public static EventMessage loadCpFeed(PageParamInfo pageParamInfo, MatchCondition matchCondition, boolean isFirstPage) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchSocialCpList(pageParamInfo, matchCondition);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                JSONArray records = JsonUtils.getJsonArray(apiResponse.getResult(), "list");
                if (records != null) {
                    PageResult ret = new PageResult();
                    ret.items = new ArrayList<>();
                    ret.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(apiResponse.getResult(), "reckon"), !isFirstPage);
                    String nextCursorToken = JsonUtils.getString(apiResponse.getResult(), "hashToken");
                    if (nextCursorToken != null) {
                        ret.nextCursor = nextCursorToken;
                    }
                    for (int i = 0; i < records.size(); i++) {
                        JSONObject jsonObject = JsonUtils.getJsonObjectAt(records, i);
                        if (jsonObject != null) {
                            UserDetail privateProfile = new UserDetail();
                            UserParser.fillUserProfile(privateProfile, jsonObject);
                            // A CpInfo is created only when fillUserProfile left privilege null,
                            // so any CpInfo it already set is reused.
                            if (privateProfile.privilege == null) {
                                privateProfile.privilege = new CpInfo();
                            }
                            // An absent "cpCoverUrl" becomes an empty string, never null.
                            privateProfile.privilege.coverUrl = JsonUtils.getStringOr(jsonObject, "cpCoverUrl", "");
                            privateProfile.userId = privateProfile.timestamp;
                            if (privateProfile.timestamp != UserSession.userId) {
                                UserProfileDao.saveProfile(privateProfile);
                            }
                            ChatCache.getInstance().loadUser(privateProfile.timestamp, true);
                            ret.items.add(privateProfile);
                        }
                    }
                    eventMessage.setFirst(true);
                    eventMessage.setSecond(ret);
                    return eventMessage;
                }
            }
            // Reached both for a failed response and for a successful one with no "list" array.
            // Both report the server error message.
            eventMessage.setSecond(apiResponse.getErrorMessage());
        } else {
            eventMessage.setSecond(apiResponse.jsonText);
        }
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Reads the CP cover, video and sound URLs and the "cpStatus" value, then saves them with
     * saveRank. On a 304 it returns the copy that loadRank gives back.
     */
    public static EventMessage loadCpInfo() {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchCpInfo();
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                JSONObject jsonObject = apiResponse.getResult();
                if (jsonObject != null) {
                    CpInfo cpInfo = new CpInfo();
                    cpInfo.coverUrl = JsonUtils.getString(jsonObject, "cpCoverUrl");
                    cpInfo.videoUrl = JsonUtils.getString(jsonObject, "cpVideoUrl");
                    cpInfo.soundUrl = JsonUtils.getString(jsonObject, "cpSoundUrl");
                    // "cpStatus" defaults to 0 when missing.
                    cpInfo.examineStatus = JsonUtils.getIntegerOr(jsonObject, "cpStatus", 0);
                    UserProfileDao.saveRank(cpInfo);
                    eventMessage.setSecond(cpInfo);
                    eventMessage.setFirst(true);
                    return eventMessage;
                }
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);
                return eventMessage;
            }
        } else if (apiResponse.timeout == 304) {
            // Not modified: fall back to the locally cached copy
            CpInfo cpInfo = UserProfileDao.loadRank();
            if (cpInfo != null) {
                eventMessage.setSecond(cpInfo);
                eventMessage.setFirst(true);
                return eventMessage;
            }
        }
        // Shared tail for a null result, a 304 with nothing cached, and any other disabled
        // response. All of them report jsonText.
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Action 3 stores the card's new status (level) without reading data. Action 1 succeeds only if parseTokenParam
     * returns true. Action 2 toggles the stored rank. Any other action just reports the message.
     * Every action except 3 needs non-null data.
     */
    public static EventMessage updateCpStatus(TokenParamInfo tokenParamInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.setCpInfo(tokenParamInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                if (tokenParamInfo.getType() == 3) {
                    UserProfileDao.saveRankLevel(tokenParamInfo.getLevel());
                    eventMessage.setFirst(true);
                    return eventMessage;
                } else {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        if (tokenParamInfo.getType() == 1) {
                            // When parseLoginParams rejects the result, type 1 falls to the shared
                            // tail and reports jsonText.
                            if (JsonModelParser.parseLoginParams(jsonObject, tokenParamInfo)) {
                                eventMessage.setSecond(apiResponse.getErrorMessage());
                                eventMessage.setFirst(true);
                                return eventMessage;
                            }
                        } else {
                            if (tokenParamInfo.getType() == 2) {
                                UserProfileDao.toggleRank();
                            }
                            eventMessage.setSecond(apiResponse.getErrorMessage());
                            eventMessage.setFirst(true);
                            return eventMessage;
                        }
                    }
                }
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);
                return eventMessage;
            }
        }
        // Also reached by a successful response with a null result for any type other than 3.
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Fetches one page of fetchTodayRecomm results as a plain list of UserDetail. A missing "list"
     * array gives an empty list with success. Entries go to ChatCache.putUser rather than
     * loadUser.
     */
    public static EventMessage loadArticles(int page) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchTodayRecomm(page);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                JSONObject jsonObject = apiResponse.getResult();
                if (jsonObject != null) {
                    JSONArray records = JsonUtils.getJsonArray(jsonObject, "list");
                    List<UserProfile> arrayList = new ArrayList<>();
                    for (int i = 0; records != null && i < records.size(); i++) {
                        // Entries are cast directly to JSONObject, and no try block here catches a
                        // failed cast.
                        JSONObject jsonObject1 = (JSONObject) records.get(i);
                        if (jsonObject1 != null) {
                            UserDetail privateProfile = new UserDetail();
                            UserParser.fillUserProfile(privateProfile, jsonObject1);
                            if (privateProfile.timestamp != UserSession.userId) {
                                UserProfileDao.saveProfile(privateProfile);
                            }
                            ChatCache.getInstance().putUser(privateProfile);
                            arrayList.add(privateProfile);
                        }
                    }
                    eventMessage.setSecond(arrayList);
                    eventMessage.setFirst(true);
                    return eventMessage;
                }
            } else {
                // No message is set on a failed response, and none on a disabled one at the tail.
                // Only dispatchEventMessage sees the details.
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setFirst(false);
                return eventMessage;
            }
        }
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Builds a ChatListInfo of ranked users and returns the "selfRankValue" score in the third
     * slot. Entries must pass parseUpdateData first. Only the kept ones get their rank value from
     * fillRankValue, which also receives the request param.
     */
    public static EventMessage loadRank(CategoryParam tokenParam) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchUserRankList(tokenParam);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                JSONObject jsonObject = apiResponse.getResult();
                if (jsonObject != null) {
                    ChatListInfo chatListInfo = new ChatListInfo();
                    // "selfRankValue" is read as a string and parsed with 0.0 as the fallback.
                    double selfScore = StringUtils.parseDoubleOr(JsonUtils.getString(jsonObject, "selfRankValue"), 0.0);

                    JSONArray records = JsonUtils.getJsonArray(jsonObject, "list");
                    if (records != null) {
                        chatListInfo.items = new ArrayList<>();
                        for (int i = 0; i < records.size(); i++) {
                            ChatItem chatItem = new ChatItem();
                            if (JsonModelParser.parseUpdateData(JsonUtils.getJsonObjectAt(records, i), chatItem)) {
                                // The same entry object is fetched again by index for the rank
                                // value.
                                UserParser.fillRankValue(JsonUtils.getJsonObjectAt(records, i), tokenParam, chatItem);
                                chatListInfo.items.add(chatItem);
                            }
                        }
                    }
                    eventMessage.setSecond(chatListInfo);
                    eventMessage.setThird(selfScore);
                    eventMessage.setFirst(true);
                    return eventMessage;
                }
            } else {
                // Unlike most methods here, a failed rank response is not passed to
                // dispatchEventMessage.
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);
                return eventMessage;
            }
        }
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Sends the action through updateLocation and reports only the server message. No result body
     * is read.
     */
    public static EventMessage submitAction(ActionResult actionResult) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.updateLocation(actionResult);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
                return eventMessage;
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);
                return eventMessage;
            }
        }
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Same shape as submitAction, over autoMatchUser. Success and failure both carry the server
     * message, and failures are also dispatched.
     */
    public static EventMessage submitForm(PlayStateInfo playStateInfo) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.autoMatchUser(playStateInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(true);
                return eventMessage;
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
                eventMessage.setFirst(false);
                return eventMessage;
            }
        }
        eventMessage.setSecond(apiResponse.jsonText);
        eventMessage.setFirst(false);
        return eventMessage;
    }

    /**
     * Parses category users exactly as loadFeed does, without a matchCondition.
     */
    public static EventMessage loadRecent(PageParamInfo pageParamInfo, boolean isFirstPage) {
        EventMessage eventMessage = new EventMessage(false);
        ApiResponse apiResponse = ApiRequests.fetchCategoryUsers(pageParamInfo);
        if (apiResponse.enabled) {
            if (apiResponse.isSuccess()) {
                try {
                    JSONObject jsonObject = apiResponse.getResult();
                    if (jsonObject != null) {
                        JSONArray records = JsonUtils.getJsonArray(jsonObject, "list");
                        if (records != null) {
                            PageResult ret = new PageResult();
                            ret.items = new ArrayList<>();
                            ret.pageInfo = JsonModelParser.parsePageInfo(JsonUtils.getJsonObject(apiResponse.getResult(), "reckon"), !isFirstPage);
                            String nextCursorToken = JsonUtils.getString(apiResponse.getResult(), "hashToken");
                            if (nextCursorToken != null) {
                                ret.nextCursor = nextCursorToken;
                            }
                            for (int i = 0; i < records.size(); i++) {
                                JSONObject jsonObject1 = JsonUtils.getJsonObjectAt(records, i);
                                if (jsonObject1 != null) {
                                    UserDetail privateProfile = new UserDetail();
                                    UserParser.fillUserProfile(privateProfile, jsonObject1);
                                    if (privateProfile.timestamp != UserSession.userId) {
                                        UserProfileDao.saveProfile(privateProfile);
                                    }
                                    ChatCache.getInstance().loadUser(privateProfile.timestamp, true);
                                    ret.items.add(privateProfile);
                                }
                            }
                            eventMessage.setFirst(true);
                            eventMessage.setSecond(ret);
                            return eventMessage;
                        }
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
            } else {
                JsonModelParser.dispatchEventMessage(apiResponse);
                eventMessage.setSecond(apiResponse.getErrorMessage());
            }
        } else {
            // The only list loader here that also hands a disabled response to
            // dispatchEventMessage.
            JsonModelParser.dispatchEventMessage(apiResponse);
            eventMessage.setSecond(apiResponse.jsonText);
        }
        return eventMessage;
    }
}
