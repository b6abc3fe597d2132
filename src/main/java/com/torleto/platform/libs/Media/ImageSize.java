/*
 * Holds a width and a height, both public and mutable.
 */
package com.torleto.platform.libs.Media;

/**
 * 图片尺寸 (像素).
 */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
