/*
 * Measures and lays out the main content at the top and the panel below it, placing the panel's
 * top from slideOffset so that a relayout keeps its position. Touches are handled by hand.
 * onInterceptTouchEvent decides when a vertical drag belongs to the panel. onTouchEvent moves the
 * panel by the finger's travel and, on release, picks expanded or collapsed from the fling
 * velocity or the position. A ViewDragHelper runs the settling slide through computeScroll, and
 * its position callback keeps slideOffset and the listeners up to date.
 */
package com.torleto.client.widget.slidingUpPanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of two children: the main content (first child) and a panel (second child) that slides
 * up over it. Collapsed, the panel shows its top panelHeight pixels at the bottom; expanded, it
 * covers the whole layout. The panel follows vertical drags: up while it is not yet expanded, and
 * down while its scrollable view (a list inside it) is scrolled to the top. Released, it settles
 * in the nearer state, or in the direction of a fling.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Of these, only EXPANDED, COLLAPSED and DRAGGING are ever set by this class.
     */
    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener {
        /** slideOffset runs from 0 (collapsed) to 1 (expanded). */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private final GradientDrawable shadow;
    private final int touchSlop;
    private int panelHeight;
    private int shadowHeight;
    private boolean touchEnabled = true;
    private View scrollableView;
    private PanelState state = PanelState.COLLAPSED;
    /**
     * 0 when collapsed and 1 when expanded; onLayout places the panel from this value.
     */
    private float slideOffset = 0;
    private boolean dragging;
    /**
     * lastY is the y of the previous handled event, so each move shifts the panel by the
     * difference.
     */
    private float downX, downY, lastY;
    private VelocityTracker velocityTracker;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        panelHeight = (int) (68 * density);
        shadowHeight = (int) (4 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        shadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x55000000, 0});
        setWillNotDraw(false);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // The helper never captures a view from touches; it is used only for
                // smoothSlideViewTo after a release, and these callbacks track that slide.
                return false;
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return slideRange();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                onPanelMoved(top);
            }

            @Override
            public void onViewDragStateChanged(int dragState) {
                if (dragState == ViewDragHelper.STATE_IDLE) {
                    // A settle ends at one of the two ends, so any offset short of 1 counts as
                    // collapsed.
                    setState(slideOffset >= 1 ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
            }
        });
    }

    private View panel() {
        // The panel is the second child; with fewer than two children there is no panel and
        // touches are not taken.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int slideRange() {
        // The distance the panel top travels between the two states; e.g. height 800, no padding
        // and panelHeight 136 give 664. It is never negative.
        return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - panelHeight);
    }

    private int collapsedTop() {
        // The collapsed top lies one range below the top padding; the expanded top is the top
        // padding itself.
        return getPaddingTop() + slideRange();
    }

    public void setPanelHeight(int height) {
        if (height == panelHeight) return;
        // Negative heights become 0, and the new height changes slideRange and the content's room,
        // so layout runs again.
        panelHeight = Math.max(0, height);
        requestLayout();
    }

    public void setShadowHeight(int height) {
        shadowHeight = height;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** The list inside the panel: while it is not at its top, a downward drag scrolls it instead. */
    public void setScrollableView(View view) {
        scrollableView = view;
    }

    public PanelState getPanelState() {
        return state;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    private void setState(PanelState newState) {
        if (state == newState) return;
        PanelState previous = state;
        state = newState;
        // Listeners are called over a copy, so a listener can add another from its callback
        // without breaking the loop.
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelStateChanged(panel(), previous, newState);
        }
    }

    private void onPanelMoved(int top) {
        int range = slideRange();
        // The offset is the distance travelled up over the range: with collapsed top 664 and range
        // 664, top 332 gives 0.5. A zero range reports 0.
        slideOffset = range == 0 ? 0 : (float) (collapsedTop() - top) / range;
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelSlide(panel(), slideOffset);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            // The main content keeps the room above the collapsed panel; the panel can cover all.
            // A main content of wrap_content or a fixed height takes only that.
            int childHeight = i == 0 ? innerHeight - panelHeight : innerHeight;
            int lpHeight = getChildAt(i).getLayoutParams().height;
            int mode = MeasureSpec.EXACTLY;
            if (i == 0 && lpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                mode = MeasureSpec.AT_MOST;
            } else if (i == 0 && lpHeight >= 0) {
                childHeight = Math.min(childHeight, lpHeight);
            }
            // Every child is measured to the full inner width, and a negative height is sent as 0.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), mode));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The panel's top is recomputed from slideOffset, so a layout pass during a drag or
            // after settling leaves it where it was; every child after the first is placed this
            // way.
            int top = i == 0 ? getPaddingTop() : collapsedTop() - Math.round(slideOffset * slideRange());
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        View panel = panel();
        if (panel != null && shadowHeight > 0) {
            // The shadow is a gradient strip just above the panel's top edge, drawn after the
            // children so it lies over the main content.
            shadow.setBounds(panel.getLeft(), panel.getTop() - shadowHeight, panel.getRight(), panel.getTop());
            shadow.draw(canvas);
        }
    }

    @Override
    public void computeScroll() {
        // Advances the helper's settle by one frame and asks for another frame until it ends; the
        // position callback updates slideOffset at each step.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = panel();
        if (!touchEnabled || panel == null) {
            dragging = false;
            return false;
        }
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = y - downY;
                // Only gestures that started on the panel, judged against its current top, can be
                // taken.
                boolean onPanel = downY >= panel.getTop();
                boolean listAtTop = scrollableView == null || !scrollableView.canScrollVertically(-1);
                // Takes the gesture once it passes the touch slop and is more vertical than
                // horizontal, and only in a direction the panel can move: up while not fully
                // expanded, down while not collapsed and the list cannot scroll further up.
                if (onPanel && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(x - downX)
                        && ((dy < 0 && slideOffset < 1) || (dy > 0 && listAtTop && slideOffset > 0))) {
                    dragging = true;
                    // Resetting lastY here makes the first move start from this point, so the slop
                    // distance is not added as a jump.
                    lastY = y;
                    setState(PanelState.DRAGGING);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = panel();
        if (!touchEnabled || panel == null) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                // A down at or below the panel's top is consumed so the following moves arrive
                // here; a down on the main content is declined.
                return ev.getY() >= panel.getTop();
            case MotionEvent.ACTION_MOVE:
                // Moves the panel by the finger's travel since the last event, clamped between the
                // expanded top (the top padding) and the collapsed top.
                int top = Math.max(collapsedTop() - slideRange(), Math.min(collapsedTop(), panel.getTop() + Math.round(ev.getY() - lastY)));
                lastY = ev.getY();
                // The panel is offset directly rather than laid out again, and onPanelMoved then
                // updates slideOffset so that a later layout agrees.
                panel.offsetTopAndBottom(top - panel.getTop());
                setState(PanelState.DRAGGING);
                onPanelMoved(top);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second; the tracker is recycled here, so each gesture
                // obtains a new one.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                // A fling faster than the helper's minimum velocity decides the result: upward
                // (negative) expands and downward collapses. Otherwise the panel goes to the
                // nearer end, so offset 0.6 expands and 0.4 collapses.
                boolean expand = Math.abs(velocity) > dragHelper.getMinVelocity() ? velocity < 0 : slideOffset > 0.5f;
                int target = expand ? collapsedTop() - slideRange() : collapsedTop();
                // smoothSlideViewTo returns false when the panel is already at the target; then no
                // settle runs and the idle callback does not come, so the state is set here
                // instead.
                if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), target)) {
                    postInvalidateOnAnimation();
                } else {
                    setState(expand ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                return true;
            default:
                return true;
        }
    }
}
