package com.torleto.platform.ui.widget;

/**
 * A menu anchor view that shows its pressed state while its list dialog item is active.
 */
public interface DialogMenuViewBase {
    void activate();

    void release();
}
