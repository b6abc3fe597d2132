/*
 * Stand-in for NetEase AVChat's AVChatAudioFrame: used here only as a callback parameter type.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatAudioFrame {
}
