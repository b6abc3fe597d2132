/*
 * Scales these push images in four width steps and builds the image URL for the chosen step.
 * buildUrl passes getMaxImageWidth() to selectSizeType, and scaleUrl maps the step to a
 * KeyBuilder.buildSquareKey call, or returns the URL unchanged for raw.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.tools.KeyBuilder;

public class FinePushImageSize extends ImageSizeProvider<FinePushImageSize.ImageSizeType> {


    public enum ImageSizeType {
        size_480,
        size_670,
        size_960,
        raw
    }

    /**
     * Widths above 1080 give raw, 800 to 1080 give size_960, 481 to 799 give size_670, and
     * anything else, including 480, 0 or negative values, gives size_480. For example, 1080 gives
     * size_960 and 800 gives size_960. Orientation is not consulted.
     */
    public ImageSizeType selectSizeType(int orientation, int viewWidth) {
        if (viewWidth > 1080) {
            return ImageSizeType.raw;
        } else if (viewWidth >= 800 && viewWidth <=1080) {
            return ImageSizeType.size_960;
        } else if (viewWidth > 480 && viewWidth < 800) {
            return ImageSizeType.size_670;
        } else {
            return ImageSizeType.size_480;
        }
    }


    @Override
    public String buildUrl(int orientation,String url) {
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
