/*
 * Classifies image files by the extension that FileUtil.getExtension returns, and MIME strings by
 * substring.
 */
package com.torleto.platform.libs.Media;

import android.text.TextUtils;

public class ImageTypes {
    /**
     * Matching ignores case and keeps jpeg apart from jpg. A name without a dot is matched whole,
     * so a file named 'png' counts as PNG; unknown or empty input gives null.
     */
    public static ImageType getImageType(String imageFilePath) {
        if (TextUtils.isEmpty(imageFilePath)) {
            return null;
        }
        String ext = FileUtil.getExtension(imageFilePath).toLowerCase();
        if(ext.equalsIgnoreCase(ImageType.jpg.name()))
            return ImageType.jpg;
        if(ext.equalsIgnoreCase(ImageType.png.name()))
            return ImageType.png;
        if(ext.equalsIgnoreCase(ImageType.jpeg.name()))
            return ImageType.jpeg;
        if(ext.equalsIgnoreCase(ImageType.gif.name()))
            return ImageType.gif;
        if(ext.equalsIgnoreCase(ImageType.webp.name()))
            return ImageType.webp;
        return null;
    }

    public static boolean isPngFile(String imageFilePath){
        if (TextUtils.isEmpty(imageFilePath)) {
            return false;
        }
        String ext = FileUtil.getExtension(imageFilePath);
        return ImageType.png.name().equalsIgnoreCase(ext);
    }

    /**
     * 'image/' may appear anywhere in the string, so 'image/png' gives true and null gives false.
     */
    public static boolean isImageMime(String mime){
        return mime != null && mime.indexOf("image/") >= 0;
    }
}
