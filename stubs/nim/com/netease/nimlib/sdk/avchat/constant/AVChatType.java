/*
 * Stand-in for NetEase AVChat's call type (not served at a matching version). Values as the app's
 * CallChatTypeEnum uses them: 1 audio, 2 video.
 */
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    UNKNOWN(-1), AUDIO(1), VIDEO(2);

    private final int value;

    AVChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
