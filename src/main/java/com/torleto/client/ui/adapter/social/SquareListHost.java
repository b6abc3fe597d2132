/*
 * Lets callers count rows and attach one action listener to any list adapter.
 */
package com.torleto.client.ui.adapter.social;

import com.torleto.platform.events.TripleArgEventCallback;

public interface SquareListHost {
    int getDataCount();
    void setActionListener(TripleArgEventCallback listener);
}
