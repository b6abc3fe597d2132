/*
 * Callbacks receiving a view when it is attached or detached.
 */
package com.torleto.client.widget.face;

import android.view.View;

public interface FaceViewListener {
    void onViewAttached(View view);
    void onViewDetached(View view);
}
