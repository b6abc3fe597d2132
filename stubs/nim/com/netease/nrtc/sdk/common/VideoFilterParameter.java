/*
 * Stand-in for NetEase NRTC's video filter parameter: used here only as a callback parameter type.
 */
package com.netease.nrtc.sdk.common;

public class VideoFilterParameter {
}
