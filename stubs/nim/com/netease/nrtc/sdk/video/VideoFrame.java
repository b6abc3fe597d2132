/*
 * Stand-in for NetEase NRTC's video frame: used here only as a callback parameter type.
 */
package com.netease.nrtc.sdk.video;

public class VideoFrame {
}
