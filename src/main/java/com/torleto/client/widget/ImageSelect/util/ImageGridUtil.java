/*
 * Computes one grid column's pixel width: the screen's width in whole inches gives the column
 * count (at least 3), with 2dp gaps between columns.
 */
package com.torleto.client.widget.ImageSelect.util;

import android.app.Activity;

public class ImageGridUtil {

    public static int getColumnWidth(Activity activity) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int columns = screenWidth / activity.getResources().getDisplayMetrics().densityDpi;
        if (columns < 3) columns = 3;
        int padding = (int) (2 * activity.getResources().getDisplayMetrics().density);
        // E.g. 1080px at 480dpi gives 3 columns and (1080 - 2*6) / 3 = 356.
        return (screenWidth - padding * (columns - 1)) / columns;
    }
}
