/*
 * Sets up an activity with no title bar and the default status bar: the title bar is hidden before
 * the parent onCreate runs and the status bar is styled after it.
 */
package com.torleto.client.ui.activity.ImageSelect;

import android.os.Bundle;

import com.torleto.client.tools.StatusBarUtils;
import com.torleto.platform.ui.SuperActivity;

public class ImageSelectBaseActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideTitleBar(this);
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyDefaultStatusBar(this);
    }
}
