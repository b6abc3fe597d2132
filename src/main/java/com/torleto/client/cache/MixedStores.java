/*
 * Keeps one shared CounterStore and one shared SwitchStore, each created lazily by a synchronized
 * getter. The lock ensures each field is built at most once even with concurrent callers. clearAll
 * empties only the stores that already exist.
 */
package com.torleto.client.cache;

import com.torleto.client.cache2.CounterStore;
import com.torleto.client.cache2.SwitchStore;
import com.torleto.platform.tools.AppLogs;

public class MixedStores {

    private static CounterStore counterStore = null;
    private static SwitchStore switchStore = null;

    public static synchronized CounterStore getCounterStore() {
        if(counterStore == null)
            counterStore = new CounterStore();
        return counterStore;
    }

    public static synchronized SwitchStore getSwitchStore() {
        if(switchStore == null)
            switchStore = new SwitchStore();
        return switchStore;
    }



    /**
     * The counter store is cleared first. A throw there is logged and leaves the switch store's
     * entries in place.
     */
    public static synchronized void clearAll()
    {
        try {
            if (counterStore != null)
                counterStore.clear();
            if (switchStore != null)
                switchStore.clear();

        }
        catch (Exception e)
        {
            AppLogs.logException(e);
        }
    }




}
