/*
 * Closes the assigned TipsView on click when closeOnClick is set, then reports event 1 with null;
 * tipsView must be set first.
 */
package com.torleto.client.widget;

import android.view.View;

class TipsViewClickHandler implements View.OnClickListener {
    TipsView tipsView;

    @Override
    public void onClick(View v) {
        if (tipsView.closeOnClick) {
            tipsView.setVisibility(View.GONE);
        }

        if (tipsView.listener != null) {
            tipsView.listener.onIntEvent(1, null);
        }
    }
}
