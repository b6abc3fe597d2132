package com.torleto.client.tools.ImageLoader;

import com.torleto.platform.PlatformContext;

import java.io.File;

/**
 * Drops a picture from the image disk cache, e.g. when its chat message is deleted.
 */
public class ImageCacheHelper {

    public static void remove(String url) {
        File file = ImageLoaderUtil.getCachedFile(PlatformContext.getApplication(), url);
        if (file != null) {
            file.delete();
        }
    }
}
