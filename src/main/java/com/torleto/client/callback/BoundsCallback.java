/*
 * Reports new left, top, right and bottom bounds to a listener.
 */
package com.torleto.client.callback;

public interface BoundsCallback {
    void onBoundsChanged(int left, int top, int right, int bottom);
}
