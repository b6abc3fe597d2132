/*
 * Builds these paper image URLs from an orientation code and a width. Orientation 1 always gets
 * the 670 size. Every other code is resolved by width through selectSizeType, and scaleUrl then
 * passes the URL and a pixel size to KeyBuilder.buildSquareKey, or keeps it unchanged for raw. The
 * methods are package-private, so they are called only from within this package.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.tools.KeyBuilder;

public class DynamicPaperImageSize extends ImageSizeProvider<DynamicPaperImageSize.ImageSizeType> {
    public enum ImageSizeType {
        size_250,
        size_400,
        size_670,
        size_960,
        raw
    }

    ImageSizeType selectSizeType(int orientation, int viewWidth) {
        // Width below 800 gives size_250, and 800 or more gives size_400.
        if (viewWidth < 800)
            return ImageSizeType.size_250;
        else
            return ImageSizeType.size_400;
    }

    @Override
    String buildUrl(int orientation,String url) {
        // Orientation 1 skips the width check entirely. Any other code is sent on as 0, so
        // selectSizeType sees only the width.
        if (orientation==1){
            return scaleUrl(ImageSizeType.size_670, url);
        }else{
            return scaleUrl(selectSizeType(0,getMaxImageWidth()), url);
        }
    }

    String scaleUrl(ImageSizeType type, String url) {
        String newUrl;
        switch (type) {
            case size_250:
                newUrl = KeyBuilder.buildSquareKey(url, 250);
                break;
            case size_400:
                newUrl = KeyBuilder.buildSquareKey(url, 400);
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
                // Any unlisted type falls back to the 400 size.
                newUrl = KeyBuilder.buildSquareKey(url, 400);
        }
        return newUrl;
    }


}
