/*
 * Holds five shared stores, each created on the first call to its synchronized getter. Several
 * getter and field names differ from the types they return: getOverlayStore returns a
 * ChannelCache, getRouteStore returns a PlayerCache and getModelStore returns a GroupCache.
 * ModeStore and ScoreStore use matching names. Because every accessor and clearAll lock on the
 * class, an instance is never created twice, and a clear never overlaps creation.
 */
package com.torleto.client.cache;

import com.torleto.client.cache2.ChannelCache;
import com.torleto.client.cache2.GroupCache;
import com.torleto.client.cache2.ModeStore;
import com.torleto.client.cache2.PlayerCache;
import com.torleto.client.cache2.ScoreStore;
import com.torleto.platform.tools.AppLogs;

public class StoreRegistry {

    private static ChannelCache overlayStore = null;
    private static ModeStore modeStore = null;
    private static PlayerCache routeStore = null;
    private static ScoreStore scoreStore = null;
    private static GroupCache modelStore = null;

    public static synchronized ChannelCache getOverlayStore() {
        if(overlayStore == null)
            overlayStore = new ChannelCache();
        return overlayStore;
    }

    public static synchronized ModeStore getModeStore() {
        if(modeStore == null)
            modeStore = new ModeStore();
        return modeStore;
    }

    public static synchronized PlayerCache getRouteStore() {
        if(routeStore == null)
            routeStore = new PlayerCache();
        return routeStore;
    }

    public static synchronized ScoreStore getScoreStore() {
        if(scoreStore == null)
            scoreStore = new ScoreStore();
        return scoreStore;
    }

    public static synchronized GroupCache getModelStore() {
        if(modelStore == null)
            modelStore = new GroupCache();
        return modelStore;
    }


    /**
     * The stores are cleared in declaration order and only when already created. An exception from
     * any clear is logged and skips every clear after it, so stores later in the order keep their
     * cached data.
     */
    public static synchronized void clearAll()
    {
        try {
            if (overlayStore != null)
                overlayStore.clear();
            if (modeStore != null)
                modeStore.clear();
            if (routeStore != null)
                routeStore.clear();
            if (scoreStore != null)
                scoreStore.clear();
            if (modelStore != null)
                modelStore.clear();

        }
        catch (Exception e)
        {
            AppLogs.logException(e);
        }
    }




}
