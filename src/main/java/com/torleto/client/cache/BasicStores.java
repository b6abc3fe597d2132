/*
 * Keeps one shared ValueStore and one shared FlagStore for the process. Each synchronized getter
 * builds its store on first call, so each field is created at most once. clearAll empties only the
 * stores that already exist.
 */
package com.torleto.client.cache;

import com.torleto.client.cache2.FlagStore;
import com.torleto.client.cache2.ValueStore;
import com.torleto.platform.tools.AppLogs;

public class BasicStores {

    private static ValueStore valueStore = null;
    private static FlagStore flagStore = null;

    public static synchronized ValueStore getValueStore() {
        if(valueStore == null)
            valueStore = new ValueStore();
        return valueStore;
    }

    public static synchronized FlagStore getFlagStore() {
        if(flagStore == null)
            flagStore = new FlagStore();
        return flagStore;
    }



    /**
     * The stores are cleared in field order. An exception from the first clear skips the second
     * one and is logged.
     */
    public static synchronized void clearAll()
    {
        try {
            if (valueStore != null)
                valueStore.clear();
            if (flagStore != null)
                flagStore.clear();

        }
        catch (Exception e)
        {
            AppLogs.logException(e);
        }
    }




}
