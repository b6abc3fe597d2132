/*
 * Returns the drawable resource id R.drawable.icon as the app icon.
 */
package com.torleto.client.tools;

import com.raldedor.packet.R;

/**
 * App 图标
 */
public class IconHelper {

    /**
     * 获取当前app的图标id
     */
    public static int getIconResId() {
        int id = R.drawable.icon;
        return id;
    }
}
