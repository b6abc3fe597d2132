/*
 * Converts fastjson objects from server responses into client model objects. Each parse method
 * takes a possibly null JSONObject and returns false, null or a default when it or the target is
 * null. Otherwise it fills fields through JsonUtils getters with defaults, so a missing key yields
 * zero or an empty string. Feed parsing chains parseFeed, parseFeedFields and parseFeedBase,
 * recursing into a "parent" object. The feed, interaction and reply parsers reconcile a top-level
 * uid with the one in the nested profile that UserDetailParser fills. parsePageInfo builds the
 * paging state that list parsers such as CommentParser.parseCommentList use, and
 * dispatchEventMessage is the one method that posts to the EventBus instead of returning parsed
 * data.
 */
package com.torleto.client.config2;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.RetryTimer;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.comment.CallRecord;
import com.torleto.client.model.interaction.InteractionRecord;
import com.torleto.client.model.media.AuthToken;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.model.user.UserProfile;
import com.torleto.client.api.ApiResponse;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;

/**
 * JSON parsing helpers for shared model types.
 */
public class JsonModelParser {
    /**
     * Reads the update timestamp and the attached user info.
     */
    public static boolean parseUpdateData(JSONObject obj, ChatItem m) {
        // m is dereferenced without a null check, so callers must pass a non-null ChatItem
        // whenever obj is non-null.
        if (obj != null) {
            m.id = JsonUtils.getLongOr(obj, "updateAt", 0L);


            // m.id is written from "updateAt" before this check, so a false result still leaves
            // the id updated; true comes back only when "userInfo" exists and a sender profile is
            // attached.
            JSONObject jsonInfo = JsonUtils.getJsonObject(obj, "userInfo");
            if (jsonInfo != null) {
                m.sender = new UserProfile();
                UserDetailParser.fillUserInfo(m.sender, jsonInfo);
                return true;
            }
        }

        return false;
    }

    /**
     * Parse pagination info shared across list endpoints.
     */
    public static RetryTimer parsePageInfo(JSONObject jsonObject, boolean isRefresh) {
        // A fresh RetryTimer is returned even for null input, so callers get constructor defaults
        // rather than null.
        RetryTimer result = new RetryTimer();
        if (jsonObject != null) {
            // Note the key mapping: "size" feeds count while "count" feeds failures.
            result.count = JsonUtils.getIntegerOr(jsonObject, "size", 0);
            result.failures = JsonUtils.getIntegerOr(jsonObject, "count", 0);
            // CommentParser passes !firstPage here, so later pages take "pull" (default true). A
            // first page turns enabled off only when "count" is present and 0:
            // {"size":20,"count":0} gives enabled false, while a missing "count" reads as -1 and
            // leaves enabled untouched.
            if (isRefresh) {
                result.enabled = JsonUtils.getBooleanOr(jsonObject, "pull", true);
            } else if (JsonUtils.getIntegerOr(jsonObject, "count", -1) == 0) {
                result.enabled = false;
            }
            result.limit = JsonUtils.getIntegerOr(jsonObject, "version", 0);
            // refreshTime runs only after every field is set, and only for non-null input.
            result.refreshTime();
        }
        return result;
    }

    /**
     * Reads the id of the object, or returns the default.
     */
    public static long parseIdOrDefault(JSONObject obj, long defaultValue) {
        // A null object and a missing "id" key both yield defaultValue.
        if (obj != null) {
            return JsonUtils.getLongOr(obj, "id", defaultValue);
        }
        return defaultValue;
    }

    /**
     * Extract server connection info (ID, address, token).
     */
    public static boolean parseServerInfo(JSONObject obj, AuthToken serverInfo) {
        if (obj != null) {
            serverInfo.userId = JsonUtils.getLongOr(obj, "id", 0L);
            serverInfo.server = JsonUtils.getStringOr(obj, "server", "");
            serverInfo.token = JsonUtils.getStringOr(obj, "token", "");
            // issueTime records the local clock at parse time, not a server-supplied value.
            serverInfo.issueTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Fills server params, including the maximum time.
     */
    public static boolean parseLoginParams(JSONObject obj, SessionParam serverInfo) {
        if (obj != null) {
            // The same "id", "server" and "token" keys read by parseServerInfo are stored here as
            // start time, key and name.
            serverInfo.setStartTime(JsonUtils.getLongOr(obj, "id", 0L));
            serverInfo.setKey(JsonUtils.getStringOr(obj, "server", ""));
            serverInfo.setName(JsonUtils.getStringOr(obj, "token", ""));
            // A missing "maxTime" falls back to 2 * 3600 = 7200 seconds.
            serverInfo.validSeconds = JsonUtils.getLongOr(obj, "maxTime", 2 * 3600L);
            serverInfo.savedTime = System.currentTimeMillis();
            serverInfo.savedTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Extract file/media metadata from upload response.
     */
    public static boolean parseFileInfo(MediaInfo fileInfo, JSONObject obj) {
        if (fileInfo != null && obj != null) {
            // messageMode is reset to 0 on each successful parse, overwriting any earlier value.
            fileInfo.messageMode = 0;
            fileInfo.serverId = JsonUtils.getLongOr(obj, "fileId", 0L);
            // mediaId mirrors serverId as text, so a missing "fileId" gives serverId 0 and mediaId
            // "0".
            fileInfo.mediaId = String.valueOf(fileInfo.serverId);
            fileInfo.folderId = JsonUtils.getLongOr(obj, "folderId", 0L);
            fileInfo.url = JsonUtils.getStringOr(obj, "url", "");
            fileInfo.fileName = JsonUtils.getStringOr(obj, "fileName", "");
            fileInfo.originalName = JsonUtils.getStringOr(obj, "original", "");
            fileInfo.fileExt = JsonUtils.getStringOr(obj, "type", "");
            fileInfo.size = JsonUtils.getLongOr(obj, "size", 0L);
            fileInfo.width = JsonUtils.getIntegerOr(obj, "width", 0);
            fileInfo.height = JsonUtils.getIntegerOr(obj, "height", 0);

            return true;
        }
        return false;
    }

    /**
     * Posts an event when the response code is 888.
     */
    public static void dispatchEventMessage(ApiResponse apiResponse) {
        // A null response is ignored, and only a timeout field equal to 888 triggers the post,
        // with fixed numbers for the extra and the target.
        if (apiResponse != null && apiResponse.timeout == 888) {
            Intent data = new Intent();
            data.putExtra("nofince", 174);
            EventBus.getDefault().postTo(169, data);
        }
    }

    /**
     * Parse feed object into a ChatRecord.
     */
    public static ChatRecord parseFeed(JSONObject obj) {
        // parseFeedFields returns true for any non-null pair, so null is returned here only when
        // obj is null.
        if (obj != null) {
            ChatRecord topic = new ChatRecord();
            if (parseFeedFields(obj, topic)) {
                return topic;
            }
        }
        return null;
    }

    /**
     * Parse feed fields, parent feed, pictures and user info into the record.
     */
    public static boolean parseFeedFields(JSONObject obj, ChatRecord topic) {
        if (obj != null && topic != null) {
            // parseFeedBase makes the same null checks, so isOK is true here and the id and parent
            // steps below run.
            boolean isOK = parseFeedBase(obj, topic);

            if (isOK) {
                // "dataId" takes precedence over "paperId" when both exist; updateTime keeps its
                // prior value when neither key is present.
                if (obj.containsKey("dataId")) {
                    topic.updateTime = JsonUtils.getLongOr(obj, "dataId", 0L);
                } else if (obj.containsKey("paperId")) {
                    topic.updateTime = JsonUtils.getLongOr(obj, "paperId", 0L);
                }
                // The quoted parent is parsed recursively by this same method, so nesting depth
                // follows the JSON; quoted stays unchanged when "parent" is absent.
                JSONObject jsonTwitter = JsonUtils.getJsonObject(obj, "parent");
                if (jsonTwitter != null) {
                    ChatRecord twitter = new ChatRecord();
                    if (parseFeedFields(jsonTwitter, twitter)) {
                        topic.quoted = twitter;
                    }
                }
            }

            // Only picture entries that are objects with a non-empty "url" are kept; images is
            // replaced only when "picList" exists, so an absent list leaves any earlier value.
            JSONArray jsonImages = JsonUtils.getJsonArray(obj, "picList");
            if (jsonImages != null) {
                ArrayList<String> thumbs = new ArrayList<String>();
                for (int i = 0; i < jsonImages.size(); i++) {
                    JSONObject jsonPicture = JsonUtils.getJsonObjectAt(jsonImages, i);
                    if (jsonPicture != null) {
                        String url = JsonUtils.getStringOr(jsonPicture, "url", "");
                        if (!TextUtils.isEmpty(url)) {
                            thumbs.add(url);
                        }
                    }
                }
                topic.images = thumbs;
            }

            // 解析用户信息
            topic.profile = new UserProfile();
            // A new profile replaces any previous one on each call that reaches here, even when
            // "userInfo" is missing.
            UserDetailParser.fillUserInfo(topic.profile, JsonUtils.getJsonObject(obj, "userInfo"));

            // The uids are reconciled in both directions: with "uid" 42 and no positive profile id
            // the profile gets 42, and with profile id 7 expireTime becomes 7 whatever "uid" held.
            if (topic.profile.userId <= 0) {
                topic.profile.userId = topic.expireTime;
            } else {
                topic.expireTime = topic.profile.userId;
            }

            return true;
        }
        return false;
    }

    /**
     * Fill base feed info into topic.
     */
    public static boolean parseFeedBase(JSONObject obj, ChatRecord topic) {
        if (obj != null && topic != null) {
            // "id" goes to createTime and "uid" to expireTime; parseFeedFields later reconciles
            // expireTime with the profile's userId.
            topic.createTime = JsonUtils.getLongOr(obj, "id", 0L);
            topic.expireTime = JsonUtils.getLongOr(obj, "uid", 0L);

            topic.text = JsonUtils.getStringOr(obj, "content", "");
            // Normalization runs a second time only if the first pass changed the text, and that
            // result is kept only if it differs again; unchanged text skips both assignments.
            String filtered = StringUtils.normalizeLineBreaks(topic.text, false, 2);
            if (!filtered.equals(topic.text)) {
                topic.text = filtered;
                filtered = StringUtils.normalizeLineBreaks(topic.text, false, 2);
                if (!filtered.equals(topic.text)) {
                    topic.text = filtered;
                }
            }

            // "commId" is stored as the record id and "praiseNum" as type.
            topic.id = JsonUtils.getLongOr(obj, "commId", 0L);
            topic.type = JsonUtils.getIntegerOr(obj, "praiseNum", 0);

            topic.state = JsonUtils.getIntegerOr(obj, "level", 0);
            topic.count = JsonUtils.getIntegerOr(obj, "isMaster", 0);
            topic.mode = JsonUtils.getIntegerOr(obj, "status", 0);

            // "updateAt" wins, and "createAt" is used only when it is missing or not positive:
            // updateAt 0 and createAt 500 give sequence 500.
            topic.sequence = JsonUtils.getLongOr(obj, "updateAt", 0L);
            if (topic.sequence <= 0) {
                topic.sequence = JsonUtils.getLongOr(obj, "createAt", 0L);
            }
            topic.retryCount = JsonUtils.getIntegerOr(obj, "isAnonym", 0);

            return true;
        }
        return false;
    }

    /**
     * Fill ids, creation time and user info into the record.
     */
    public static boolean parseInteraction(JSONObject obj, InteractionRecord record) {
        if (obj != null && record != null) {
            // Each field defaults to 0 when its key is missing.
            record.userId = JsonUtils.getLongOr(obj, "uid", 0L);
            record.id = JsonUtils.getLongOr(obj, "id", 0L);
            record.dataId = JsonUtils.getLongOr(obj, "dataId", 0L);
            record.createTime = JsonUtils.getLongOr(obj, "createAt", 0L);
            record.profile = new UserProfile();
            UserDetailParser.fillUserInfo(record.profile, JsonUtils.getJsonObject(obj, "userInfo"));
            // As in parseFeedFields, a positive profile userId overrides the top-level "uid";
            // otherwise the profile inherits it.
            if (record.profile.userId <= 0) {
                record.profile.userId = record.userId;
            } else {
                record.userId = record.profile.userId;
            }
            return true;
        }
        return false;
    }

    /**
     * A praise or reply notice: "id" goes to callId, "uid" to endTime, "dataId" to duration and
     * "createAt" to startTime; owner is read from "userInfo" and keeps the same uid as endTime.
     */
    public static boolean parseReply(JSONObject obj, CallRecord record) {
        if (obj != null && record != null) {
            record.callId = JsonUtils.getLongOr(obj, "id", 0L);
            record.endTime = JsonUtils.getLongOr(obj, "uid", 0L);
            record.duration = JsonUtils.getLongOr(obj, "dataId", 0L);
            record.startTime = JsonUtils.getLongOr(obj, "createAt", 0L);
            record.owner = new UserProfile();
            UserDetailParser.fillUserInfo(record.owner, JsonUtils.getJsonObject(obj, "userInfo"));
            // Here the owner's timestamp, not its userId, is matched against endTime: a positive
            // timestamp from "userInfo" overwrites endTime, and otherwise the owner takes the
            // "uid" value.
            if (record.owner.timestamp <= 0) {
                record.owner.timestamp = record.endTime;
            } else {
                record.endTime = record.owner.timestamp;
            }
            return true;
        }
        return false;
    }

}
