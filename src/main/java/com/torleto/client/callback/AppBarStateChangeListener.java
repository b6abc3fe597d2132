/*
 * Turns AppBarLayout offset updates into an expanded, collapsed or in-between state plus a 0 to
 * 100 collapse percentage, and passes each state to the subclass's onStateChanged. The state
 * starts as IDLE at 0 percent.
 */
package com.torleto.client.callback;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State mCurrentState = State.IDLE;

    private int mOffset = 0;

    public State getState() {
        return mCurrentState;
    }

    public int getOffsetPercent(){
        return mOffset;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        if (offset == 0) {
            mOffset = 0;
            if (mCurrentState != State.EXPANDED) {
                // Runs before mCurrentState is updated, so getState() inside the callback still
                // returns the previous state. Expanded and collapsed are reported only on a
                // change, but IDLE is reported on every in-between offset.
                onStateChanged(appBarLayout, State.EXPANDED);
            }
            mCurrentState = State.EXPANDED;
        } else if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
            mOffset = 100;
            if (mCurrentState != State.COLLAPSED) {
                onStateChanged(appBarLayout, State.COLLAPSED);
            }
            mCurrentState = State.COLLAPSED;
        } else {
            float total = appBarLayout.getTotalScrollRange();
            // For example, range 200 and offset -50 give 100 - round(150 / 200 * 100) = 25.
            mOffset = 100 - Math.round((total - Math.abs(offset)) / total * 100);
            onStateChanged(appBarLayout, State.IDLE);
            mCurrentState = State.IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
