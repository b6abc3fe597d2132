/*
 * Stand-in for NetEase AVChat's call event (such as the peer hanging up).
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

public class AVChatCommonEvent {
    private final AVChatData data;
    private final AVChatEventType event;

    public AVChatCommonEvent(AVChatData data, AVChatEventType event) {
        this.data = data;
        this.event = event;
    }

    public long getChatId() {
        return data.getChatId();
    }

    public String getAccount() {
        return data.getAccount();
    }

    public AVChatEventType getEvent() {
        return event;
    }
}
