/*
 * Wraps LinearLayoutManager so that vertical scrolling is allowed only when scrollEnabled and the
 * base manager's own check both allow it.
 */
package com.torleto.client.widget.layout;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NoScrollLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled;

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

    protected NoScrollLinearLayoutManager(){
        super(null);
    }
}
