/*
 * Mutable state for one audio or video call between a local and a remote user id. setChatData
 * copies identity and call type from an AVChatData, getActiveUid picks one side by mode, and
 * isSuccess checks a stored response code. All other fields are public and set directly by
 * callers.
 */
package com.torleto.client.model.comment;

import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

public class CallSession {
    public long chatId;
    public long localUid;
    public long remoteUid;
    public String sessionId;
    public int state = 0;
    public long startTime = 0;
    public long endTime = 0;
    /**
     * Two hours expressed in seconds: 2 * 60 * 60 = 7200.
     */
    public int timeoutSeconds = 2 * 60 * 60;
    public int attempts = 0;
    public boolean connected = false;
    public boolean muted = false;
    public CallChatTypeEnum chatType = CallChatTypeEnum.UNKNOWN;
    public AVChatData chatData = null;
    public boolean enabled = true;

    public int responseCode;
    public String tag;
    public String roomName;
    public int mode = 0;

    /**
     * chatData is always replaced, even with null, and chatId follows any non-null data. remoteUid
     * and chatType change only when force is true or remoteUid is not yet positive. For example,
     * with remoteUid already 42 and force false, a new AVChatData updates chatId but keeps 42 and
     * the current chatType.
     */
    public void setChatData(AVChatData data, boolean force) {
        chatData = data;
        if (data != null) {
            chatId = data.getChatId();
        }
        if (!force && remoteUid > 0) {
            return;
        }
        if (data != null) {
            remoteUid = ImMessageHelper.parseLong(data.getAccount());
            // Only the AUDIO and VIDEO SDK chat types map across; any other type resets chatType
            // to UNKNOWN.
            switch (data.getChatType()) {
                case AUDIO:
                    chatType = CallChatTypeEnum.AUDIO;
                    break;
                case VIDEO:
                    chatType = CallChatTypeEnum.VIDEO;
                    break;
                default:
                    chatType = CallChatTypeEnum.UNKNOWN;
                    break;
            }
        }
    }

    /**
     * True only when responseCode equals this one fixed value; every other code counts as failure.
     */
    public boolean isSuccess() {
        return responseCode == 200001;
    }

    /**
     * Mode 1 selects the local user id; any other mode, including the default 0, selects the
     * remote one.
     */
    public long getActiveUid() {
        return mode == 1 ? localUid : remoteUid;
    }
}
