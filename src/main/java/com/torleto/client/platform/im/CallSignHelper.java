/*
 * Static helpers that put call flags into outgoing data and check a call sign sent by the remote
 * side against the local CallSession. parseCallSign reads the "callSign" string as is when state
 * is 1, or through HashUtils.decodeOnly when state is 2 or more. It splits the string on "|" and
 * accepts it only when both the session id and the current user id match. When it accepts, it
 * writes the timeout back into the session, and also the mode and attempts when the state is high
 * enough.
 */
package com.torleto.client.platform.im;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

public class CallSignHelper {
    /**
     * Adds ccge=1 only when the message has a positive charge, so callers must set chatCharge
     * first.
     */
    public static void applyChargeFlag(ChatMessageData msg) {
        if (msg.chatCharge > 0)
            msg.putRemote("ccge", 1);
    }

    /**
     * Writes the session mode under mc, the same key parseCallSign reads the mode back from.
     */
    public static void writeMessageCount(CallSession cs, JSONObject jsonObject) {
        jsonObject.put("mc", cs.mode);
    }

    /**
     * Returns true and leaves the session unchanged when state is below 1. Otherwise it returns
     * false for an empty, short or mismatched sign, and for any exception, because every exception
     * is caught.
     */
    public static boolean parseCallSign(CallSession ssid, JSONObject remoteInfo) {
        if(ssid.state >= 1) {
            try {
                if (ssid.state == 1) {
                    ssid.tag = JsonUtils.getString(remoteInfo, "callSign");
                } else {
                    ssid.tag = HashUtils.decodeOnly(JsonUtils.getString(remoteInfo, "callSign"), 1);
                }

                if (!StringUtils.isEmptySafe(ssid.tag)) {
                    // The fields are sessionId|userId|timeoutSeconds. A fourth field, attempts, is
                    // read only at state 4 or above, so a three-field sign at that state ends in
                    // the caught index exception and returns false.
                    String[] ssInfo = ssid.tag.split("\\|");
                    if (ssInfo.length >= 3) {
                        if (!ssid.sessionId.equals(ssInfo[0])) {
                            return false;//句柄不同
                        }

                        long ssUserId = StringUtils.parseLongOr(ssInfo[1], 0);
                        if (ssUserId != UserSession.userId.longValue()) {
                            return false;
                        }

                        // 超时秒数，缺省为7200
                        ssid.timeoutSeconds = StringUtils.parseIntegerOr(ssInfo[2], 7200);
                        // A timeout of 60 s or more gets 50 s of slack, for example 7200 becomes
                        // 7250. Anything shorter, including 0 or a negative value, is set to 5.
                        if (ssid.timeoutSeconds >= 60) {
                            ssid.timeoutSeconds = ssid.timeoutSeconds + 50;
                        } else {
                            ssid.timeoutSeconds = 5;
                        }

                        if(ssid.state >= 3) {
                            ssid.mode = JsonUtils.getIntegerOr(remoteInfo, "mc", 0);
                        }

                        if(ssid.state >= 4){
                            ssid.attempts = StringUtils.parseIntegerOr(ssInfo[3], 0);
                        }

                        return true;
                    }else {
                        return false;
                    }
                }else {
                    return false;
                }
            }catch (Exception ex){
                return false;
            }
        }else{
            return true;
        }
    }
}
