package com.torleto.client.tools;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.platform.libs.JsonUtils;

/**
 * Kinds of chat messages read from their data.
 */
public class MessageTypes {

    /** A private (read-once) photo or voice: its remote extension has cmd "private". */
    public static boolean isPrivateMsg(ChatMessageData message) {
        return message != null && message.remoteExt != null && "private".equals(String.valueOf(message.remoteExt.get("cmd")));
    }

    /** Messages kept out of the chat's picture browser: private photos may only be seen once. */
    public static boolean isFiltered(ChatMessageData message) {
        return isPrivateMsg(message);
    }

    /** The text of a custom message payload that has no "msg": its "content". */
    public static String extractText(JSONObject payload) {
        return JsonUtils.getString(payload, "content");
    }
}
