/*
 * Turns push notifications from several vendor SDKs, and NIM messages, into one PushMessageInfo,
 * and builds the payload map attached to outgoing NIM messages and call notifications. Every
 * reader looks for the dt_uid, dt_link, dt_cmd and dt_ext keys, and buildPushPayload writes dt_uid
 * and dt_cmd. fromMap also takes the title and body from the nested apsField.alert map that
 * buildPushPayload produces, so a payload built here can be read back through fromMap. The attach
 * methods take the title from the friend's display name, and use the current user when no positive
 * friend id is given.
 */
package com.torleto.client.platform.im;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.umeng.message.entity.UMessage;
import com.vivo.push.model.UPSNotificationMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.HashMap;
import java.util.Map;

public class PushMessageInfo {
    /**
     * The vendor notification id. It stays 0 for payloads read through fromMap.
     */
    public int notifyId = 0;
    public long userId = 0;
    public String title = "";
    public String content = "";
    public String link = "";
    /**
     * Read from dt_cmd. PushIntentResolver opens no screen for commands 200000 and 200001.
     */
    public int cmd = 0;
    public String ext = "";

    public static PushMessageInfo fromUMessage(UMessage msg){
        if(msg == null){
            return null;
        }

        PushMessageInfo info = new PushMessageInfo();
        info.notifyId = msg.builder_id;
        // Uses the ticker when there is no title.
        info.title = msg.title == null ? msg.ticker : msg.title;
        info.content = msg.text == null ? "" : msg.text;

        if (!TextUtils.isEmpty(msg.custom)) {
            info.ext = msg.custom;
        }
        if (msg.extra != null && msg.extra.size() > 0) {
            Map<String, String> extra = msg.extra;
            if (extra.containsKey("dt_uid")) {
                // An id that is not a number parses to 0, and PushIntentResolver treats 0 as
                // having no chat to open.
                info.userId =  StringUtils.parseLongOr(extra.get("dt_uid").toString(), 0);
            }
            if (extra.containsKey("dt_link")) {
                info.link =  extra.get("dt_link").toString();
            }
            if (extra.containsKey("dt_cmd")) {
                info.cmd =  StringUtils.parseIntegerOr(extra.get("dt_cmd").toString(), 0);
            }
            // dt_ext in extra overrides custom when both are present.
            if (extra.containsKey("dt_ext")) {
                info.ext =  extra.get("dt_ext").toString();
            }
        }
        return info;
    }

    public static PushMessageInfo fromMzPushMessage(MzPushMessage msg){
        if(msg == null){
            return null;
        }

        PushMessageInfo info = new PushMessageInfo();
        info.notifyId = msg.getNotifyId();
        info.title = msg.getTitle();
        // Meizu title and content are set to empty strings instead of null.
        if(info.title == null){
            info.title = "";
        }
        info.content = msg.getContent();
        if(info.content == null){
            info.content = "";
        }

        if(!TextUtils.isEmpty(msg.getSelfDefineContentString())) {
            // If parsing the custom string gives null, uid, link and cmd keep their defaults and
            // ext is reset to empty.
            JSONObject extJson = JsonUtils.parseJsonObject(msg.getSelfDefineContentString());
            if (extJson != null) {
                info.userId = JsonUtils.getLongOr(extJson, "dt_uid", 0);
                info.link = JsonUtils.getStringOr(extJson, "dt_link", "");
                info.cmd = JsonUtils.getIntegerOr(extJson, "dt_cmd", 0);
                info.ext = JsonUtils.getStringOr(extJson, "dt_ext", "");
            }else{
                info.ext = "";
            }
        }

        return info;
    }

    public static  PushMessageInfo fromMiPushMessage(MiPushMessage msg){
        if(msg == null){
            return null;
        }

        PushMessageInfo info = new PushMessageInfo();
        // Unlike the Meizu reader, this one does not set title and description to empty when they
        // are missing.
        info.title = msg.getTitle();
        info.content = msg.getDescription();
        info.notifyId = msg.getNotifyId();
        if (msg.getExtra() != null && msg.getExtra().size() > 0) {
            Map<String, String> extra = msg.getExtra();
            if (extra.containsKey("dt_uid")) {
                info.userId =  StringUtils.parseLongOr(extra.get("dt_uid").toString(), 0);
            }
            if (extra.containsKey("dt_link")) {
                info.link =  extra.get("dt_link").toString();
            }
            if (extra.containsKey("dt_cmd")) {
                info.cmd =  StringUtils.parseIntegerOr(extra.get("dt_cmd").toString(), 0);
            }
            if (extra.containsKey("dt_ext")) {
                info.ext =  extra.get("dt_ext").toString();
            }
        }

        return info;
    }

    public static PushMessageInfo fromIMMessage(IMMessage msg){
        if(msg == null){
            return null;
        }

        // NIM messages carry their data in the push payload map, so this passes the work to
        // fromMap.
        return fromMap(msg.getPushPayload());
    }

    public static PushMessageInfo fromMap(Map map){
        // A null or empty map gives null, not an empty info.
        if ((map != null) && (map.size() > 0)) {
            PushMessageInfo info = new PushMessageInfo();
            if (map.containsKey("dt_uid")) {
                info.userId =  StringUtils.parseLongOr(map.get("dt_uid").toString(), 0);
            }
            if (map.containsKey("dt_link")) {
                info.link =  map.get("dt_link").toString();
            }
            if (map.containsKey("dt_cmd")) {
                info.cmd =  StringUtils.parseIntegerOr(map.get("dt_cmd").toString(), 0);
            }
            if (map.containsKey("dt_ext")) {
                info.ext =  map.get("dt_ext").toString();
            }

            // The title and body come only from apsField.alert, the nesting buildPushPayload
            // writes. A fastjson JSONObject is a Map, so it passes these instanceof checks.
            if(map.containsKey("apsField") && map.get("apsField") instanceof Map){
                Map aps = (Map)map.get("apsField");
                if(aps != null && aps.size() > 0 && aps.containsKey("alert") && aps.get("alert") instanceof Map){
                    Map alert = (Map)aps.get("alert");
                    if(alert.containsKey("title")){
                        info.title = alert.get("title").toString();
                    }

                    if(alert.containsKey("body")){
                        info.content = alert.get("body").toString();
                    }
                }
            }

            return info;
        }

        return null;
    }

    public static PushMessageInfo fromUPSNotificationMessage(UPSNotificationMessage msg){
        if(msg == null){
            return null;
        }

        PushMessageInfo info = new PushMessageInfo();
        info.title = msg.getTitle();
        info.content = msg.getContent();
        info.notifyId = (int)msg.getMsgId();
        if (msg.getParams() != null && msg.getParams().size() > 0) {
            info.userId = StringUtils.parseLongOr(msg.getParams().get("dt_uid"), 0);
            // When a key is missing, link and ext are left null here, while the Meizu reader uses
            // empty strings.
            info.link = msg.getParams().get("dt_link");
            info.cmd = StringUtils.parseIntegerOr(msg.getParams().get("dt_cmd"), 0);
            info.ext = msg.getParams().get("dt_ext");
        }else{
            info.ext = "";
        }

        return info;
    }

    public static void attachPushPayload(IMMessage msg, long friendId, String chatText) {
        if (msg != null) {
            // Falls back to the current user when friendId is 0 or negative. If both ids are
            // non-positive, the title is empty and no dt_uid is written.
            long f = friendId;
            if (f <= 0) {
                f = UserSession.userId.longValue();
            }

            HashMap<String, Object> payload = buildPushPayload(f > 0 ? ChatCache.getInstance().loadUser(f, true).resolveDisplayName(false, null) : "",
                    chatText,
                    f,
                    null,
                    0);
            if (payload != null && payload.size() > 0) {
                msg.setPushPayload(payload);
            }
        }
    }

    /**
     * Uses the same title rules as attachPushPayload, but passes notificationId so it becomes
     * dt_cmd. The payload is turned into a JSON string in apnsPayload instead of being set as a
     * map.
     */
    public static void attachApnsPayload(int notificationId, AVChatNotifyOption notifyOption, long friendId, String chatText){
        if(notifyOption != null) {
            long f = friendId;
            if (f <= 0) {
                f = UserSession.userId.longValue();
            }

            HashMap<String, Object> payload = buildPushPayload(f > 0 ? ChatCache.getInstance().loadUser(f, true).resolveDisplayName(false, null) : "",
                    chatText,
                    f,
                    null,
                    notificationId);
            if (payload != null && payload.size() > 0) {
                String apnsPayload = JsonUtils.toJsonString(payload);//构造JSON字符串
                if(!StringUtils.isEmptySafe(apnsPayload)) {
                    notifyOption.apnsPayload = apnsPayload;
                }
            }
        }
    }

    /**
     * Builds an APNs-style map. apsField holds mutable-content 1, the msg_recv sound and an alert
     * with an optional title and a body, while the dt_ keys sit at the top level where the readers
     * above look for them.
     */
    public static HashMap<String, Object> buildPushPayload(String pushTitle, String chatText, long friendId, String link, int notificationId){
        HashMap<String, Object> payload = new HashMap<String, Object>(1);

        JSONObject apsField = new JSONObject();
        apsField.put("mutable-content", 1);
        apsField.put("sound", "msg_recv");

        JSONObject alert = new JSONObject();
        if (!TextUtils.isEmpty(pushTitle)) {
            // Newlines are removed so the title shows on one line. The stripped title is also
            // stored as pushTitle below.
            pushTitle = pushTitle.replaceAll("\n", "");//删除\n
            alert.put("title", pushTitle); //标题
        }
        // Text that isEmptySafe treats as empty is stored unchanged; other text has its newlines
        // removed.
        alert.put("body", StringUtils.isEmptySafe(chatText) ? chatText : chatText.replaceAll("\n", "")); //内容

        apsField.put("alert", alert);
        payload.put("apsField", apsField);

        if (!TextUtils.isEmpty(pushTitle))
            payload.put("pushTitle", pushTitle);

        // For example, friendId 1024 and notificationId 3 add dt_uid 1024 and dt_cmd 3. Zero or
        // negative values add neither key.
        if (friendId > 0)
            payload.put("dt_uid", friendId);

        if(!TextUtils.isEmpty(link)){
            payload.put("dt_link", link);
        }

        if(notificationId > 0){
            payload.put("dt_cmd", notificationId);
        }

        return payload;
    }
}
