/*
 * Stand-in for NetEase vcloud's effect factory (see VideoEffect).
 */
package com.netease.vcloud.video.effect;

public class VideoEffectFactory {
    public static VideoEffect getVCloudEffect() {
        return new VideoEffect();
    }
}
