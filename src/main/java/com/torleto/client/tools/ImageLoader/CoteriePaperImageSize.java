/*
 * Chooses a size for these paper images from a width alone and builds the image URL from it.
 * buildUrl passes getMaxImageWidth() to selectSizeType, and scaleUrl turns the size into a
 * KeyBuilder.buildSquareKey call, or returns the URL unchanged for raw.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.tools.KeyBuilder;

public class CoteriePaperImageSize extends ImageSizeProvider<CoteriePaperImageSize.ImageSizeType> {

    public enum ImageSizeType {
        size_250,
        size_480,
        size_670,
        size_960,
        raw
    }

    public ImageSizeType selectSizeType(int orientation, int viewWidth) {
        // Width 799 gives size_250 and 800 gives size_480; the orientation code is not read.
        if (viewWidth < 800)
            return ImageSizeType.size_250;
        else
            return ImageSizeType.size_480;
    }

    @Override
    public String buildUrl(int orientation,String url) {
        return scaleUrl(selectSizeType(orientation,getMaxImageWidth()), url);
    }

    public String scaleUrl(ImageSizeType type, String url) {
        String newUrl;
        switch (type) {
            case size_250:
                newUrl = KeyBuilder.buildSquareKey(url, 250);
                break;
            case size_480:
                newUrl = KeyBuilder.buildSquareKey(url, 480);
                break;
            case size_670:
                newUrl = KeyBuilder.buildSquareKey(url, 670);
                break;
            case size_960:
                newUrl = KeyBuilder.buildSquareKey(url, 960);
                break;
            case raw:
                newUrl = url;
                break;
            default:
                // Any unlisted type falls back to the 480 size.
                newUrl = KeyBuilder.buildSquareKey(url, 480);
        }
        return newUrl;
    }


}
