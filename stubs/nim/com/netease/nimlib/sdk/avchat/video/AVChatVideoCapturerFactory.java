/*
 * Stand-in for NetEase AVChat's capturer factory (see AVChatCameraCapturer).
 */
package com.netease.nimlib.sdk.avchat.video;

public class AVChatVideoCapturerFactory {
    public static AVChatCameraCapturer createCameraCapturer(boolean front) {
        return new AVChatCameraCapturer(front);
    }
}
