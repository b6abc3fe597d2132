/*
 * Stand-in for NetEase vcloud's beauty filter engine (a video renderer, not served). Plain
 * stand-in: it keeps the chosen filter and levels but renders no effect, so the conversions hand
 * back no filtered buffer and frames pass unchanged.
 */
package com.netease.vcloud.video.effect;

import android.content.Context;

public class VideoEffect {

    public enum FilterType {
        none, nature, whiten, healthy, tender, clean, calm, pixar, brooklyn, fairytale
    }

    public enum DataFormat {
        NV21, YUV420, RGBA
    }

    public static class YUVData {
        public byte[] data;
        public int width;
        public int height;
    }

    FilterType filterType = FilterType.none;
    float filterLevel;
    int beautyLevel;
    float contrast;

    VideoEffect() {
    }

    public void init(Context context, boolean useFilter, boolean useBeauty) {
    }

    public void unInit() {
    }

    public void filterUnInit() {
        filterType = FilterType.none;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public void setFilterLevel(float level) {
        filterLevel = level;
    }

    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    /** No effect engine here: no filtered buffer. */
    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {
        return null;
    }

    /** No effect engine here: no converted buffer. */
    public YUVData[] TOYUV420(byte[] data, DataFormat format, int width, int height, int rotation, int angle,
                              int outWidth, int outHeight, boolean mirrorX, boolean mirrorY) {
        return null;
    }
}
