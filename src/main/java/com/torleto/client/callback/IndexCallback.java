/*
 * Reports a changed integer index to a listener.
 */
package com.torleto.client.callback;

public interface IndexCallback {
    void onIndexChanged(int index);
}
