/*
 * Client-side view of one IM chat message, holding delivery, call and media state plus two
 * extension maps. The remote map travels with the message and the local map stays on the device.
 * Both maps round-trip as JSON strings through the toRemoteJson/parseRemoteExt and
 * toLocalJson/parseLocalExt pairs. The parse* info methods then lift billing and blacklist values
 * out of the remote map into typed fields, so the remote map must be filled before they are
 * called.
 */
package com.torleto.client.model.comment;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.platform.im.PushMessageInfo;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

public class ChatMessageData {
    public long toUid;
    public long timestamp;
    public long seqId = 0;
    public long lastAck = 0;
    public int sendStatus = -1;
    public int callState = 0;
    public int retryCount = 0;
    public int bizType = 0;
    public int displayMode = 0;
    public long lastPosition = 0;
    public int uploadStatus = 0;
    public int downloadStatus = 0;
    public int readStatus = 0;
    public String attachPath = null;
    public MediaInfo mediaInfo = null;
    public PushMessageInfo imSession = null;
    public String sessionKey = "";
    public Map<String, Object> localExt;
    public Map<String, Object> remoteExt;
    public String remark;
    public MsgTypeEnum msgType = MsgTypeEnum.undef;
    public SessionTypeEnum sessionType = SessionTypeEnum.None;
    public int chatCharge;
    public long ccOrder;
    public String ccSign;
    public long replayOrder;
    public String replaySign;
    public IMMessage imMessage = null;
    public Object extraObject = null;
    public String uuid = null;
    public int price = 0;
    public String subtitle;
    public String content;
    public String title;
    public int blType = 0;
    public int blId = 0;
    public float replayProfit = 0f;
    public float profitValue = 0f;
    public String extraText;
    public double amount = 0;
    public String mediaUrl;
    public int errorCode;
    public long duration;
    public long serverMsgId;
    public int unreadCount;
    public Object payload;
    public int systemFlag;

    /**
     * A null or empty map serializes to "" rather than "{}", and so does a failed serialization.
     * Callers can therefore treat "" as meaning there are no extensions.
     */
    public String toRemoteJson() {
        if (remoteExt != null && remoteExt.size() > 0) {
            String remoteString = JsonUtils.toJsonString(remoteExt);
            if (remoteString == null) {
                return "";
            }
            return remoteString;
        }
        return "";
    }

    /**
     * Empty input counts as success but leaves remoteExt as it was. If parsing throws, the
     * exception is logged, remoteExt is left unchanged and false is returned.
     */
    public boolean parseRemoteExt(String remoteJson) {
        if (TextUtils.isEmpty(remoteJson)) {
            return true;
        }
        try {
            remoteExt = JSON.parseObject(remoteJson);
            return true;
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }


    /**
     * Same rule as toRemoteJson: no entries or a failed serialization both yield "".
     */
    public String toLocalJson() {
        if (localExt != null && localExt.size() > 0) {
            String localString = JsonUtils.toJsonString(localExt);
            if (localString == null) {
                return "";
            }
            return localString;
        }
        return "";
    }

    /**
     * Mirrors parseRemoteExt. Empty input returns true without touching localExt, and a parse
     * exception is logged and returns false.
     */
    public boolean parseLocalExt(String localJson) {
        if (TextUtils.isEmpty(localJson)) {
            return true;
        }
        try {
            localExt = JSON.parseObject(localJson);
            return true;
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }

    /**
     * The map is created lazily on first put, so localExt stays null until something is stored.
     */
    public void putLocal(String name, Object value) {
        if (localExt == null) {
            localExt = new HashMap<>(1);
        }
        localExt.put(name, value);
    }

    public void putRemote(String name, Object value) {
        if (remoteExt == null) {
            remoteExt = new HashMap<>(1);
        }
        remoteExt.put(name, value);
    }

    /**
     * Adds the "cmd" and "type" entries to the remote map, creating it if needed and overwriting
     * any earlier values for those keys.
     */
    public void putDefaultExt() {
        putRemote("cmd", "private");
        putRemote("type", 0);
    }

    /**
     * Expects remoteExt to be non-null. Each value is read through toString, so a number or a
     * numeric string both parse. A missing key yields 0, and an unparseable value gets the 0
     * passed as the fallback.
     */
    public void parseBlInfo() {
        blId = remoteExt.get("bl_id") == null ? 0 : StringUtils.parseIntegerOr(remoteExt.get("bl_id").toString(), 0);
        blType = remoteExt.get("bl_type") == null ? 0 : StringUtils.parseIntegerOr(remoteExt.get("bl_type").toString(), 0);
    }

    /**
     * Same reading rules as parseBlInfo. Missing numeric keys become 0, a missing "cc_sign"
     * becomes "", and all four fields are overwritten on every call.
     */
    public void parseChargeInfo() {
        chatCharge = remoteExt.get("chat_charge") == null ? 0 : StringUtils.parseIntegerOr(remoteExt.get("chat_charge").toString(), 0);
        ccOrder = remoteExt.get("cc_ord") == null ? 0 : StringUtils.parseLongOr(remoteExt.get("cc_ord").toString(), 0);
        profitValue = remoteExt.get("cc_profitValue") == null ? 0 : StringUtils.parseFloatOr(remoteExt.get("cc_profitValue").toString(), 0);
        ccSign = remoteExt.get("cc_sign") == null ? "" : remoteExt.get("cc_sign").toString();
    }

    /**
     * Unlike parseChargeInfo, this returns quietly when remoteExt is null. It reloads the charge
     * fields and then the replay fields. replayProfit is the only field that keeps its previous
     * value when its key is absent: with 2.5 stored and no "cc_replay_profitValue" key it stays
     * 2.5, while replayOrder resets to 0.
     */
    public void parseReplayInfo() {
        if (remoteExt == null) return;
        chatCharge = remoteExt.get("chat_charge") == null ? 0 : StringUtils.parseIntegerOr(remoteExt.get("chat_charge").toString(), 0);
        ccOrder = remoteExt.get("cc_ord") == null ? 0 : StringUtils.parseLongOr(remoteExt.get("cc_ord").toString(), 0);
        profitValue = remoteExt.get("cc_profitValue") == null ? 0 : StringUtils.parseFloatOr(remoteExt.get("cc_profitValue").toString(), 0);
        ccSign = remoteExt.get("cc_sign") == null ? "" : remoteExt.get("cc_sign").toString();
        replayOrder = remoteExt.get("cc_replay_ord") == null ? 0 : StringUtils.parseLongOr(remoteExt.get("cc_replay_ord").toString(), 0);
        replaySign = remoteExt.get("cc_replay_sign") == null ? "" : remoteExt.get("cc_replay_sign").toString();
        replayProfit = remoteExt.get("cc_replay_profitValue") == null ? replayProfit : StringUtils.parseFloatOr(remoteExt.get("cc_replay_profitValue").toString(), 0);
    }

    /**
     * States 0, 1, 3 and 5 count as active; 2, 4 and any other value do not.
     */
    public boolean isActiveState() {
        return (callState == 0 ||
                callState == 1 ||
                callState == 3 ||
                callState == 5);
    }

    /**
     * Strictly positive only. After parseChargeInfo runs without a "cc_profitValue" key,
     * profitValue is 0 and this returns false.
     */
    public boolean hasProfit() {
        return profitValue > 0;
    }
}
