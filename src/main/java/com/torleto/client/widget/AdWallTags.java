/*
 * Decides whether a server tag belongs to the ad-wall group. The six listed constants return true
 * and every other tag returns false.
 */
package com.torleto.client.widget;

import com.torleto.client.tools.TextTagContext.ServerTag;

/**
 * 广告墙相关的TAG
 */
public class AdWallTags {
    public static boolean isAdWallTag(ServerTag tag) {
        switch (tag) {
            case adwall_baidu:
            case adwall_limei:
            case adwall_dianjin:
            case adwall_wanpu:
            case adwall_youmi:
            case adwall_yijifeng:
                return true;

            default:
                return false;

        }
    }
}
