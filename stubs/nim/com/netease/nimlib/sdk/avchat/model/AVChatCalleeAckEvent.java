/*
 * Stand-in for NetEase AVChat's callee answer to an outgoing call (agree, reject, busy).
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

public class AVChatCalleeAckEvent extends AVChatCommonEvent {
    public AVChatCalleeAckEvent(AVChatData data, AVChatEventType event) {
        super(data, event);
    }
}
