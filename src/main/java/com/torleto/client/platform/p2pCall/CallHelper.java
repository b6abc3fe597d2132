/*
 * Builds a CallSession from a call's AVChatData and the JSON "extra" string attached to it, and
 * writes a session back into the same JSON envelope: {"type": responseCode, "result": {...}}.
 * Parsing can disable the session and return early. A session that reaches the end of parsing also
 * drives CallManager2: it ends the call when the response code is 200001 and cancels it for any
 * other code. The remaining helpers map the chat type to the NIM AVChatType and fill the push text
 * on a notify option.
 */
package com.torleto.client.platform.p2pCall;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.AppConfig;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.platform.im.CallSignHelper;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.im.PushMessageInfo;
import com.torleto.client.storage.MessageDao;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

public class CallHelper {

    /**
     * A null data yields a null extra, so the session keeps its defaults.
     */
    public static CallSession parseCallInfo(AVChatData data){
        return parseCallInfo(data, data != null ? data.getExtra() : null);
    }

    public static CallSession parseCallInfo(AVChatData data, String extra){
        CallSession ss = new CallSession();
        // This default survives when extra is missing or not JSON; since 200000 is not 200001,
        // such a session reaches cancelCall.
        ss.responseCode = 200000;
        if (data != null) {
            ss.remoteUid = ImMessageHelper.parseLong(data.getAccount());
            ss.setChatData(data, true);
            // An explicit extra argument takes precedence over the one carried by data.
            if (extra == null) extra = data.getExtra();
        }

        JSONObject jo = JsonUtils.parseJsonObject(extra);
        if(jo !=null) {
            // A present JSON object without "type" gives code 0, which also leads to cancelCall.
            ss.responseCode = JsonUtils.getIntegerOr(jo, "type", 0);
            jo = JsonUtils.getJsonObject(jo, "result");
            if (jo != null) {
                ss.sessionId = JsonUtils.getString(jo, "callId");
                // Falls back to "callerId" when "callId" is absent or empty.
                if (StringUtils.isEmptySafe(ss.sessionId)) {
                    ss.sessionId = JsonUtils.getString(jo, "callerId");
                }
                if (StringUtils.isEmptySafe(ss.sessionId)) {
                    ss.enabled = false;
                    return ss;
                }

                // A session whose id is already stored is disabled, and CallManager2 is not
                // touched.
                if (MessageDao.existsByCode(ss.sessionId) != null) {
                    ss.enabled = false;
                    return ss;
                }

                // Only a positive "caller" replaces the uid taken from the account. Non-numeric or
                // missing values parse to 0 and are ignored.
                long caller = StringUtils.parseLongOr(JsonUtils.getString(jo, "caller"), 0L);
                if (caller > 0) {
                    ss.remoteUid = caller;
                }

                ss.roomName = JsonUtils.getStringOr(jo, "nickName", "");
                ss.connected = JsonUtils.getBooleanOr(jo, "autoAccept", false);
                ss.state = JsonUtils.getIntegerOr(jo, "ptovs", 0);
                if (!CallSignHelper.parseCallSign(ss, jo)) {
                    ss.enabled = false;
                    return ss;
                }
            }
        }

        // Example: type 200001 leads to endCall, which clears the manager instance. Type 0 or
        // 200000 leads to cancelCall, which keeps the instance.
        if (ss.responseCode != 200001) {
            CallManager2.cancelCall();
        }else {
            CallManager2.endCall();
        }
        return ss;
    }

    /**
     * Writes the keys parseCallInfo reads, plus chatType and the message count. "ptovs" is always
     * written as 4, and info.chatType must be non-null.
     */
    public static String toJson(CallSession info){
        JSONObject jo = new JSONObject();
        jo.put("nickName", info.roomName);
        jo.put("caller", info.remoteUid);
        jo.put("callId", info.sessionId);
        jo.put("autoAccept", info.connected);
        jo.put("chatType", info.chatType.getValue());
        jo.put("ptovs", 4);
        jo.put("callSign", info.tag);
        CallSignHelper.writeMessageCount(info, jo);

        JSONObject pjo = new JSONObject();
        pjo.put("type", info.responseCode);
        pjo.put("result", jo);
        return pjo.toString();
    }

    /**
     * A null chatType throws NullPointerException, because Java switches on the enum's ordinal.
     */
    public static AVChatType toAvChatType(CallChatTypeEnum chatType){
        switch (chatType){
            case AUDIO:return AVChatType.AUDIO;
            case VIDEO:return AVChatType.VIDEO;
            default:return AVChatType.UNKNOWN;
        }
    }

    /**
     * Does nothing for a null option. Only VIDEO selects the video text, and every other type gets
     * the voice text.
     */
    public static void setPushNotifyContent(int chatType, CallChatTypeEnum type, AVChatNotifyOption option, long id){
        if(option !=null){
            int nt = type.equals(CallChatTypeEnum.VIDEO)?R.string.call_push_notify_video: R.string.call_push_notify_voice;
            String content = UiUtils.formatString(nt, PlatformContext.getInstance().appConfig.formatArg);
            PushMessageInfo.attachApnsPayload(chatType, option,id, content);
            option.apnsContent = content;
        }
    }


}
