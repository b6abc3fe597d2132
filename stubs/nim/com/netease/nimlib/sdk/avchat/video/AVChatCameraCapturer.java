/*
 * Stand-in for NetEase AVChat's camera capturer. The camera is a device, so this plain stand-in
 * captures nothing; it only keeps which camera is chosen.
 */
package com.netease.nimlib.sdk.avchat.video;

public class AVChatCameraCapturer {
    private boolean front;

    AVChatCameraCapturer(boolean front) {
        this.front = front;
    }

    /** Which camera is chosen (for AVChatManager.isFrontCamera). */
    public boolean isFront() {
        return front;
    }

    /** Switches between the front and back camera; returns 0 for the front one. */
    public int switchCamera() {
        front = !front;
        return front ? 0 : 1;
    }
}
