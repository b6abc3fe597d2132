/*
 * The static clear empties the shared instance's string map when both the instance and its map
 * exist. Any exception is swallowed.
 */
package com.torleto.client.cache;

import java.util.HashMap;

public class StringCache {

    private static StringCache instance = null;
    HashMap<Long, String> cache;

    public static synchronized void clear()
    {
        try{
            if(instance != null && instance.cache != null)
                instance.cache.clear();

        }
        catch (Exception ex)
        {
        }

    }




}
