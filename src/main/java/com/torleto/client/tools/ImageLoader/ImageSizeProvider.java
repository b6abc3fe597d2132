/*
 * Base for the size providers that rewrite an image link for a given imageType. Each subclass has
 * one shared instance, created lazily by its static getter and kept in a static field. The getters
 * are synchronized on the class, so concurrent first calls still create only a single instance.
 * getMaxImageWidth gives subclasses a width bound taken from the screen.
 */
package com.torleto.client.tools.ImageLoader;

import com.torleto.client.uiBase.ScreenAdapter;

public abstract class ImageSizeProvider<T> {
    static SpecialImageSize specialSize;
    static FinePushImageSize finePushSize;
    static AlbumPhotoImageSize albumPhotoSize;
    static UserHeaderImageSize userHeaderSize;
    static CoteriePaperImageSize coteriePaperSize;
    static CommentImageSize commentSize;
    static DynamicPaperImageSize dynamicPaperSize;

    /**
     * Returns the link to load for the original link. ImageLoaderUtil passes 0, 1, a caller's type
     * or a header type here.
     */
    abstract String buildUrl(int imageType, String oriLink);

    public static synchronized AlbumPhotoImageSize getAlbumPhotoImageSize() {
        if (albumPhotoSize == null) {
            albumPhotoSize = new AlbumPhotoImageSize();
        }
        return albumPhotoSize;
    }

    public static synchronized UserHeaderImageSize getUserHeaderImageSize() {
        if (userHeaderSize == null) {
            userHeaderSize = new UserHeaderImageSize();
        }
        return userHeaderSize;
    }

    public static synchronized CommentImageSize getCommentImageSize() {
        if (commentSize == null) {
            commentSize = new CommentImageSize();
        }
        return commentSize;
    }

    public static synchronized FinePushImageSize getFinePushImageSize() {
        if (finePushSize == null) {
            finePushSize = new FinePushImageSize();
        }
        return finePushSize;
    }

    public static synchronized CoteriePaperImageSize getCoteriePaperImageSize() {
        if (coteriePaperSize == null) {
            coteriePaperSize = new CoteriePaperImageSize();
        }
        return coteriePaperSize;
    }

    public static synchronized DynamicPaperImageSize getDynamicPaperImageSize() {
        if (dynamicPaperSize == null) {
            dynamicPaperSize = new DynamicPaperImageSize();
        }
        return dynamicPaperSize;
    }

    public static synchronized SpecialImageSize getSpecialImageSize() {
        if (specialSize == null) {
            specialSize = new SpecialImageSize();
        }
        return specialSize;
    }

    /**
     * Reads the screen width, first asking ScreenAdapter to initialise with a null argument if the
     * width is not yet positive. If it is still 0 or less after that, 800 is returned.
     */
    public int getMaxImageWidth() {
        if (ScreenAdapter.screenWidth <= 0) {
            ScreenAdapter.init(null);
        }
        return (ScreenAdapter.screenWidth > 0) ? ScreenAdapter.screenWidth : 800;
    }
}
