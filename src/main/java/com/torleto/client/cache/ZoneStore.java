/*
 * Apart from being a NicknameCache subclass itself, the class exposes one shared plain
 * NicknameCache, created on the first call to the synchronized getStore.
 */
package com.torleto.client.cache;

import com.torleto.client.cache2.NicknameCache;

public class ZoneStore extends NicknameCache {

    private static NicknameCache store = null;

    public static synchronized NicknameCache getStore() {
        if(store == null)
            store = new NicknameCache();
        return store;
    }


}
