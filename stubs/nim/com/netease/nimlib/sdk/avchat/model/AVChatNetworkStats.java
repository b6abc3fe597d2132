/*
 * Stand-in for NetEase AVChat's AVChatNetworkStats: used here only as a callback parameter type.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNetworkStats {
}
