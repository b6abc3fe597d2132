/*
 * Picks a comment image size from a width and builds the image URL for it. buildUrl feeds
 * getMaxImageWidth() to selectSizeType, then scaleUrl passes the URL and the pixel size to
 * KeyBuilder.buildSquareKey, or returns the URL unchanged for raw.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.tools.KeyBuilder;

public class CommentImageSize extends ImageSizeProvider<CommentImageSize.ImageSizeType> {


    public enum ImageSizeType {
        size_180,
        size_360,
        size_960,
        raw
    }



    /**
     * Only the width is checked. At exactly 1080 the result is still size_180, and at 1081 it is
     * size_360.
     */
    public ImageSizeType selectSizeType(int orientation, int viewWidth) {
        if (viewWidth > 1080) {
            return ImageSizeType.size_360;
        } else {
            return ImageSizeType.size_180;
        }
    }

    @Override
    public String buildUrl(int orientation,String url) {
        return scaleUrl(selectSizeType(orientation,getMaxImageWidth()), url);
    }

    public String scaleUrl(ImageSizeType type, String url) {
        String newUrl;
        switch (type) {
            case size_180:
                newUrl = KeyBuilder.buildSquareKey(url, 180);
                break;
            case size_360:
                newUrl = KeyBuilder.buildSquareKey(url, 360);
                break;
            case size_960:
                newUrl = KeyBuilder.buildSquareKey(url, 960);
                break;
            case raw:
                newUrl = url;
                break;
            default:
                // Any unlisted type falls back to the 180 size.
                newUrl = KeyBuilder.buildSquareKey(url, 180);
        }
        return newUrl;
    }

}
