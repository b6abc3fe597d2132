/*
 * A ScrollView that decides whether to take over vertical drags. The decision uses its own scroll
 * position, a caller-adjusted threshold scrollOffset, the height of eventSwitchView, and whether
 * an inner child group sits at its top. Scroll changes are recorded in scrollY and passed to a
 * ScrollCallback. onRecyclerScrolled shifts scrollOffset when a RecyclerView's visible height
 * differs from smallCheckHeight.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.torleto.client.callback.ScrollCallback;
import com.torleto.client.tools.RecyclerViewUtils;
import com.torleto.client.uiBase.ScreenAdapter;

public class ObservableScrollView extends ScrollView  {
    private ScrollCallback scrollChangeListener = null;
    /**
     * Threshold compared with scrollY when intercepting; it changes only through addScrollOffset
     * and subtractScrollOffset.
     */
    private int scrollOffset = 0;
    private int scrollY;
    /**
     * Starts as the screen height, is replaced by setSmallCheckHeight, and is compared with
     * eventSwitchView's height to choose the intercept rule.
     */
    private int screenHeight = 0;
    private int smallCheckHeight = 0;
    private View eventSwitchView = null;
    private ViewGroup childEventGroup = null;
    private boolean childIsRecycler = false;
    private int lastTouchX;
    private int lastTouchY;

    public ObservableScrollView(Context context) {
        super(context);
        initialize();
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    void initialize() {
        screenHeight = ScreenAdapter.getScreenSize().height;
    }

    public void setSmallCheckHeight(int smallCheckHeight) {
        screenHeight = smallCheckHeight;
        this.smallCheckHeight = smallCheckHeight;
    }

    public void addScrollOffset(int offset) {
        scrollOffset += offset;
    }

    public void subtractScrollOffset(int offset) {
        scrollOffset -= offset;
    }

    /**
     * A visible height of -1 or less is ignored. Otherwise the gap to smallCheckHeight is
     * subtracted from scrollOffset. With smallCheckHeight 1000 and a visible height of 600,
     * scrollOffset drops by 400; a visible height of 1200 raises it by 200.
     */
    private void adjustRecyclerHeight(int visibleHeight, RecyclerView recyclerView, boolean zoomEffect) {
        if (visibleHeight > -1) {
            if (zoomEffect) {
                ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                recyclerView.setLayoutParams(layoutParams);
            }
            int heightDiff = smallCheckHeight - visibleHeight;
            subtractScrollOffset(heightDiff);
        }
    }

    public void onRecyclerScrolled(RecyclerView recyclerView, boolean zoomEffect) {
        int scrollState = RecyclerViewUtils.checkFirstItemState(recyclerView);
        // State 1 measures after an 800 ms delay, state 0 measures at once, and any other state
        // changes nothing.
        if (scrollState == 1) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int visibleHeight = RecyclerViewUtils.measureVisibleHeight(recyclerView);
                    adjustRecyclerHeight(visibleHeight, recyclerView, zoomEffect);
                }
            }, 800);
        } else if (scrollState == 0) {
            int visibleHeight = RecyclerViewUtils.measureVisibleHeight(recyclerView);
            adjustRecyclerHeight(visibleHeight, recyclerView, zoomEffect);
        }
    }

    public void setEventSwitchView(View view) {
        setEventSwitchViewById(view, 0);
    }

    public void setEventSwitchViewById(View view, int resId) {
        eventSwitchView = view;
        setChildEventSwitchViewGroup(resId);
    }

    /**
     * A missing switch view or an id of 0 or below clears the child group. An id that is not
     * found, or that names a non-ViewGroup, keeps the previous group.
     */
    public void setChildEventSwitchViewGroup(int resId) {
        if (eventSwitchView == null || resId <= 0) {
            childEventGroup = null;
            return;
        }
        View childView = eventSwitchView.findViewById(resId);
        if (childView == null) {
            return;
        }
        if (childView instanceof ViewGroup) {
            setChildEventSwitchViewGroup((ViewGroup) childView);
        }
    }

    public void setChildEventSwitchViewGroup(ViewGroup viewGroup) {
        childEventGroup = viewGroup;
        // Records whether isChildAtTop should read the RecyclerViewExt offset or plain getScrollY.
        if (childEventGroup != null && childEventGroup instanceof RecyclerViewExt) {
            childIsRecycler = true;
        } else {
            childIsRecycler = false;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // scrollY is stored before the callback so the intercept logic always sees the latest
        // position.
        scrollY = t;

        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Only the Y value is used later. Neither value is updated on moves, so distances
                // are measured from the touch-down point.
                lastTouchX = (int) ev.getRawX();
                lastTouchY = (int) ev.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int currentY = (int) ev.getRawY();
                if (currentY != lastTouchY) {
                    int distanceY = Math.abs(currentY - lastTouchY);
                    // Moves of 5 px or less are never intercepted, which leaves taps and jitter to
                    // the children.
                    if (distanceY <= 5) {
                        return false;
                    }
                    if (eventSwitchView == null) {
                        return true;
                    }
                    int switchHeight = eventSwitchView.getHeight();
                    // An upward finger move is intercepted while the view has not passed the
                    // threshold. For example, with scrollOffset 1500 and an 800 px switch view
                    // shorter than the screen, it is intercepted while scrollY is at most 700.
                    if ((currentY - lastTouchY) < 0) {

                        if (screenHeight > switchHeight) {
                            return scrollY + switchHeight <= scrollOffset;
                        }
                        return scrollY <= scrollOffset;
                    }
                    // On a downward move past the threshold, the drag is taken only when the inner
                    // group is at its top; otherwise the decision falls through to ScrollView.
                    if (screenHeight > switchHeight) {
                        if (scrollY > scrollOffset - switchHeight) {
                            return isChildAtTop();
                        }
                    } else {
                        if (scrollY > scrollOffset) {
                            return isChildAtTop();
                        }
                    }
                }
                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns true only when the child's offset is 0 to 2 px. Having no child group gives false.
     */
    private boolean isChildAtTop() {
        if (childEventGroup != null) {
            int offsetY = 0;
            if(childIsRecycler) {
                offsetY = ((RecyclerViewExt)childEventGroup).getScrollOffsetY();
            } else {
                offsetY = childEventGroup.getScrollY();
            }
            if(offsetY >= 0 && offsetY <= 2)   {
                return true;
            }
        }
        return false;
    }

    /**
     * Only one callback is kept, and a new one replaces the old.
     */
    public void setOnScrollViewChangeListener(ScrollCallback callback) {
        scrollChangeListener = callback;
    }
}
