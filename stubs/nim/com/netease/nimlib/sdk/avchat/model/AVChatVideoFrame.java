/*
 * Stand-in for NetEase AVChat's captured video frame, handed to video frame filters.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatVideoFrame {
    public byte[] data;
    public int dataLen;
    public int width;
    public int height;
    public int rotation;
    public int format;
}
