/*
 * Maps an orientation code straight to a fixed image size, without looking at any width, and
 * builds the image URL from it. Code 1 gives 480 and code 2 gives 670. Any other code, including
 * 0, returns the URL unchanged.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.tools.KeyBuilder;

public class SpecialImageSize extends ImageSizeProvider<SpecialImageSize.ImageSizeType> {

    public enum ImageSizeType {
        size_480,
        size_670,
        raw
    }


    @Override
    String buildUrl(int orientation, String url) {
        switch (orientation) {
            case 1:
                return scaleUrl(ImageSizeType.size_480, url);
            case 2:
                return scaleUrl(ImageSizeType.size_670, url);
            default:
                return scaleUrl(ImageSizeType.raw, url);
        }
    }

    /**
     * Each sized case hands the URL and its pixel size to KeyBuilder.buildSquareKey.
     */
    String scaleUrl(ImageSizeType type, String url) {
        String newUrl;
        switch (type) {
            case size_480:
                newUrl = KeyBuilder.buildSquareKey(url, 480);
                break;
            case size_670:
                newUrl = KeyBuilder.buildSquareKey(url, 670);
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
