/*
 * Stand-in for the RefreshLayout interface of SmartRefreshLayout 1.x (com.scwang.smartrefresh),
 * which no registry serves here. Written from the project's callers: the refresh listener gets the
 * layout and ends the refresh through it.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Ends a running refresh and lets the content slide back. */
    RefreshLayout finishRefresh();
}
