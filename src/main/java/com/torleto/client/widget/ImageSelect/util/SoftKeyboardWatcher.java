/*
 * Detects the soft keyboard showing and hiding by comparing a view's size with the window's
 * visible display frame on each global layout pass. The orientation fixed at attach time picks the
 * axis to measure. The hidden extent is classified against the navigation bar height, and the
 * listener hears only changes between shown and hidden. The static attach methods create a watcher
 * and register it on the view's ViewTreeObserver; attachTo always assumes portrait.
 */
package com.torleto.client.widget.ImageSelect.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.torleto.client.tools.StatusBarUtils;

public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onKeyboardShown(int orientation, int keyboardHeight);
        void onKeyboardHidden(int orientation);
    }
    private KeyboardListener listener;

    private View view;
    private int orientation;
    /**
     * Last reported state, starting as hidden; it lets onGlobalLayout report only changes.
     */
    private boolean keyboardShown = false;
    private Rect visibleFrame;

    public SoftKeyboardWatcher(View view, int orientation) {
        this.view = view;
        this.orientation = orientation;
        this.visibleFrame = new Rect();
    }

    @Override public void onGlobalLayout() {
        visibleFrame.setEmpty();
        view.getWindowVisibleDisplayFrame(visibleFrame);

        int keyboardHeight = 0;
        // Hidden extent is the view's size minus the visible frame's size on the chosen axis; any
        // other orientation value leaves it 0.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            keyboardHeight = view.getHeight() - (visibleFrame.bottom - visibleFrame.top);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            keyboardHeight = view.getWidth() - (visibleFrame.right - visibleFrame.left);
        }

        // With a 144px navigation bar, hidden extents from 144 to 287 count as shown; with no bar
        // both bounds are 0, so the keyboard is never reported shown.
        int navBarHeight = 0;
        if (StatusBarUtils.hasNavigationBar(view.getContext())) {
            navBarHeight = StatusBarUtils.getNavigationBarHeight(view.getContext());
        }

        // Treated as shown only while the hidden height lies in [navBarHeight, 2 * navBarHeight)
        if (keyboardHeight < navBarHeight || keyboardHeight >= navBarHeight * 2) {
            if (keyboardShown && listener != null) {
                listener.onKeyboardHidden(orientation);
            }
            // State is updated even with no listener, so a listener set later hears only the next
            // change.
            keyboardShown = false;
        } else {
            if (! keyboardShown && listener != null) {
                listener.onKeyboardShown(orientation, keyboardHeight);
            }
            keyboardShown = true;
        }
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public static SoftKeyboardWatcher attachTo(Activity activity) {
        return attachToView(activity.findViewById(android.R.id.content), Configuration.ORIENTATION_PORTRAIT);
    }

    public static SoftKeyboardWatcher attachToView(View view, int orientation) {
        SoftKeyboardWatcher watcher = new SoftKeyboardWatcher(view, orientation);
        view.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        return watcher;
    }

    public static SoftKeyboardWatcher attachToActivity(Activity activity, int orientation) {
        return attachToView(activity.findViewById(android.R.id.content), orientation);
    }
}
