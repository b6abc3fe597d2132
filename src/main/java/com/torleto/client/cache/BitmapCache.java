/*
 * Frees the cached Bitmap objects in one pass. recycleAll detaches the current map under that
 * map's lock and installs an empty map in its place. It then recycles the Bitmap values of the
 * detached map without holding the lock. clearAll runs this on the shared instance when that
 * instance exists, and every error is silently swallowed.
 */
package com.torleto.client.cache;

import android.graphics.Bitmap;

import com.torleto.platform.libs.Media.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

    private static BitmapCache instance = null;
    HashMap<Long, Object> bitmaps;

    public void recycleAll() {
        HashMap<Long, Object> map = bitmaps;

        // If the map is empty, no swap happens and map still points at the live, empty map, so the
        // loop below does nothing.
        try {
            // swap in a fresh map so the old bitmaps are recycled outside the lock
            synchronized (bitmaps) {
                if (bitmaps.size() > 0) {
                    map = bitmaps;
                    bitmaps = new HashMap<>(10);
                }
            }
        } catch (Exception ex) {

        }

        if (map != null) {
            try {
                // Only Bitmap values are recycled, and the clear below drops any other values.
                // Each recycle has its own catch, so one failure does not stop the rest.
                for (Map.Entry<Long, Object> entry : map.entrySet()) {
                    if(entry.getValue() instanceof Bitmap) {
                        try {
                            BitmapUtils.recycleBitmap((Bitmap) entry.getValue());
                        }
                        catch (Exception innerEx)
                        {}
                    }
                }
                map.clear();
            } catch (Exception ex) {
            }
        }


    }

    public static synchronized void clearAll()
    {
        try {
            if(instance != null)
            {
                instance.recycleAll();
            }
        }
        catch (Exception e)
        {}

    }



}
