/*
 * The common write contract for the stores: set an int per key, optionally sent remotely, or set
 * an on/off state.
 */
package com.torleto.client.cache.api;

public interface Setting {
    boolean setValue(long key, int value, boolean sendRemote);
    boolean setEnabled(long key, boolean value);
}
