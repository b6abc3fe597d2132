package com.torleto.client.vip;

import com.torleto.client.model.user.UserCache;
import com.torleto.platform.PlatformContext;

/**
 * The app-wide UserCache: profiles, relation flags, list positions and the self id, shared by the
 * chat screens and lists. The instance lives in PlatformContext.serviceConfig, which UserCache also
 * locks on while clearing.
 */
public class ChatCache extends UserCache {

    public static ChatCache getInstance() {
        PlatformContext context = PlatformContext.getInstance();
        synchronized (ChatCache.class) {
            if (context.serviceConfig == null) {
                context.serviceConfig = new ChatCache();
            }
            return context.serviceConfig;
        }
    }
}
