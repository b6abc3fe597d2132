/*
 * Resets client caches: initialize empties every store module that initializeModules lists, then
 * the image loader's memory cache for the application context.
 */
package com.torleto.client.data;

import com.torleto.client.cache.BasicStores;
import com.torleto.client.cache.BitmapCache;
import com.torleto.client.cache.MixedStores;
import com.torleto.client.cache.StoreHolder;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.cache.StringCache;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.PlatformContext;

/**
 * Clears and resets the cache modules.
 */
public class AppBootstrap {
    public static void initialize() {
        initializeModules();
        ImageLoaderUtil.clearMemory2(PlatformContext.getApplication());
    }

    /**
     * The stores are cleared one after another, ending with the chat cache singleton; this method
     * can be called alone when image memory should stay.
     */
    public static void initializeModules() {
        StoreHolder.clearAll();
        BasicStores.clearAll();
        MixedStores.clearAll();
        StoreRegistry.clearAll();
        StringCache.clear();
        BitmapCache.clearAll();
        ChatCache.getInstance().clearAll();
    }
}
