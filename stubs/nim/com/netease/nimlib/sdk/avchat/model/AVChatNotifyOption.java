/*
 * Stand-in for NetEase AVChat's call notification option: the text sent along with a call.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    /** Handed to the callee as AVChatData.getExtra(). */
    public String extendMessage;
    public String apnsContent;
    public String apnsPayload;
}
