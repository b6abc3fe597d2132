/*
 * Picks a user header image size from an orientation code alone and builds the image URL from it.
 * buildUrl passes the code and getMaxImageWidth() to selectSizeType, and scaleUrl maps the chosen
 * size to a KeyBuilder.buildSquareKey call, or returns the URL unchanged for raw.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.tools.KeyBuilder;

public class UserHeaderImageSize extends ImageSizeProvider<UserHeaderImageSize.ImageSizeType> {

    public enum ImageSizeType {

        size_80,
        size_180,
        size_350,
        raw
    }

    /**
     * Code 0 gives size_80, code 2 gives size_350, and codes 3 and -1 give raw. Every other code,
     * 1 included, gives size_180. The width argument is not read.
     */
    public ImageSizeType selectSizeType(int orientation, int viewWidth) {
        switch (orientation) {
            case 0:
                return ImageSizeType.size_80;
            case 2:
                return ImageSizeType.size_350;
            case 3:
                return ImageSizeType.raw;
            case -1:
                return ImageSizeType.raw;
            default:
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
            case size_80:
                newUrl = KeyBuilder.buildSquareKey(url, 80);
                break;
            case size_180:
                newUrl = KeyBuilder.buildSquareKey(url, 180);
                break;
            case size_350:
                newUrl = KeyBuilder.buildSquareKey(url, 350);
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
