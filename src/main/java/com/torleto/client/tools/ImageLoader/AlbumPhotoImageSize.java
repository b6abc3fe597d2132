/*
 * Chooses one of four album photo sizes from an orientation code and a width, then turns that size
 * into an image URL. buildUrl passes getMaxImageWidth() as the width to selectSizeType and hands
 * the chosen size to scaleUrl. scaleUrl passes the URL and a pixel size to
 * KeyBuilder.buildSquareKey, or returns the URL as is for raw.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.tools.KeyBuilder;

public class AlbumPhotoImageSize extends ImageSizeProvider<AlbumPhotoImageSize.ImageSizeType> {
    public enum ImageSizeType {
        size_480,
        size_670,
        size_960,
        raw
    }

    /**
     * Orientation 0 uses an 800 threshold and every other code uses 1080. For example, width 750
     * at orientation 0 gives size_480, and width 1200 at orientation 1 gives raw.
     */
    public ImageSizeType selectSizeType(int orientation, int viewWidth) {
        if (orientation==0) {
            if (viewWidth < 800)
                return ImageSizeType.size_480;
            else
                return ImageSizeType.size_670;
        }else{
            if (viewWidth < 1080)
                return ImageSizeType.size_960;
            else
                return ImageSizeType.raw;
        }
    }

    @Override
    public String buildUrl(int orientation, String url) {
        return scaleUrl(selectSizeType(orientation,getMaxImageWidth()), url);
    }

    public String scaleUrl(ImageSizeType type, String url) {
        String newUrl;
        switch (type) {
            case size_480:
                newUrl = KeyBuilder.buildSquareKey(url, 480);
                break;
            case size_670:
                newUrl = KeyBuilder.buildSquareKey(url, 670);
                break;
            case size_960:
                newUrl = KeyBuilder.buildSquareKey(url, 960);
                break;
            // raw returns the input URL untouched, with no size applied.
            case raw:
                newUrl = url;
                break;
            default:
                newUrl = KeyBuilder.buildSquareKey(url, 480);
        }
        return newUrl;
    }


}
