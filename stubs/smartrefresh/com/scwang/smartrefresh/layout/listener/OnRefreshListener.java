/*
 * Stand-in for the OnRefreshListener of SmartRefreshLayout 1.x (com.scwang.smartrefresh), which no
 * registry serves here. Written from the project's callers: called when the user pulls the content
 * down far enough, or when the page asks for autoRefresh().
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {

    void onRefresh(RefreshLayout refreshLayout);
}
