/*
 * A mutable record of level, locked, count and active, cached per key by the ItemSettings-based
 * stores.
 */
package com.torleto.client.cache;

public class ItemSettings {
    public int level = 0;
    public boolean locked = false;
    public int count = 0;
    public boolean active = false;
}
