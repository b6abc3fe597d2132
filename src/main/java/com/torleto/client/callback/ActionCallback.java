/*
 * Defines start and stop notifications for an action.
 */
package com.torleto.client.callback;

public interface ActionCallback {
    void onStart();

    void onStop();
}
