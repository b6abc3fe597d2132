/*
 * Holds the shared LevelStore, ToggleStore and TimerStore. Each is created on the first call to
 * its synchronized getter and is reused afterwards. clearAll empties only the stores already
 * built, and it never recreates them or drops the references.
 */
package com.torleto.client.cache;

import com.torleto.client.cache2.LevelStore;
import com.torleto.client.cache2.TimerStore;
import com.torleto.client.cache2.ToggleStore;
import com.torleto.platform.tools.AppLogs;

public class StoreHolder {

    private static LevelStore levelStore = null;
    private static ToggleStore toggleStore = null;
    private static TimerStore timerStore = null;

    public static synchronized LevelStore getLevelStore() {
        if(levelStore == null)
            levelStore = new LevelStore();
        return levelStore;
    }

    public static synchronized ToggleStore getToggleStore() {
        if(toggleStore == null)
            toggleStore = new ToggleStore();
        return toggleStore;
    }

    public static synchronized TimerStore getTimerStore() {
        if(timerStore == null)
            timerStore = new TimerStore();
        return timerStore;
    }


    /**
     * The stores are cleared in level, toggle, timer order. The first exception ends the sequence
     * and is logged, so any later stores keep their cached entries.
     */
    public static synchronized void clearAll()
    {
        try {
            if (levelStore != null)
                levelStore.clear();
            if (toggleStore != null)
                toggleStore.clear();
            if (timerStore != null)
                timerStore.clear();
        }
        catch (Exception e)
        {
            AppLogs.logException(e);
        }
    }


}
