/*
 * A mutable pair cached per key by the FlagEntry-based stores: an int value and an on/off switch.
 */
package com.torleto.client.cache;

public class FlagEntry {
    public int value = 0;
    public boolean enabled = false;

}
