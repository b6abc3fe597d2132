/*
 * Reports a ScrollView position change with both the new and the old x and y.
 */
package com.torleto.client.callback;

import android.widget.ScrollView;

public interface ScrollCallback {
    void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
}
