/*
 * Vertical LinearLayout that wraps a list or scroll view between a refresh header and a footer,
 * and lets the user pull past either end to start a refresh. The header is added in the
 * constructor, so it sits above the XML children, and the footer is appended in onFinishInflate. A
 * single value, the header's top margin, holds the scroll state: -headerHeight hides the header, 0
 * shows it fully, and -(headerHeight + footerHeight) pulls the whole layout up to show the footer.
 * onInterceptTouchEvent takes over a drag only when the content sits at an edge and sets
 * pullDirection. onTouchEvent then moves the margin through applyScrollDelta and, on release,
 * either calls the refresh listener or snaps back.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.platform.tools.UiUtils;

public class PullToRefreshView extends LinearLayout {
    /**
     * Both flags start false and are package-private; while both are false shouldIntercept never
     * takes a drag, so the view acts as a plain container.
     */
    boolean headerEnabled = false;
    boolean footerEnabled = false;

    /**
     * Header and footer states move from PULL to RELEASE while dragging and to LOADING once a
     * refresh starts; while either is LOADING, no new drag is intercepted.
     */
    private static final int STATE_PULL = 2;
    private static final int STATE_RELEASE = 3;
    private static final int STATE_LOADING = 4;

    /**
     * UP is set when the finger moves down at the top of the content, which is the header pull;
     * DOWN is set when it moves up at the bottom, which is the footer pull.
     */
    private static final int DIRECTION_UP = 1;
    private static final int DIRECTION_DOWN = 0;

    private View headerView, footerView;
    private AdapterView<?> contentAdapterView;
    private ScrollView contentScrollView;
    private LayoutInflater inflater;
    private int headerHeight, footerHeight;

    private ImageView headerArrow, footerArrow;
    private TextView headerText, headerLastUpdated, footerText;
    private ProgressBar headerProgress, footerProgress;

    private RotateAnimation flipUpAnimation, flipDownAnimation;

    private int headerState, footerState;
    private int pullDirection;
    /**
     * Raw screen Y of the last handled event; raw coordinates do not shift when the margin change
     * moves this layout.
     */
    private int lastTouchY;
    private boolean touchLocked;

    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;

    public interface OnHeaderRefreshListener {
        public void onRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        public void onRefresh(PullToRefreshView view);
    }

    public PullToRefreshView(Context context) {
        super(context);
        initAnimations();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
    }

    private void initAnimations() {
        // Turns the arrow 180 degrees about its own centre over 250 ms, and setFillAfter keeps the
        // rotated pose once the animation ends.
        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);

        inflater = LayoutInflater.from(getContext());
        // Adding the header here, before the XML children are inflated, makes it child 0, which
        // findContentView and the negative top margin rely on.
        initHeader();
    }

    public void setRefreshEnabled(boolean pullEnabled) {
        // Needs both header and footer to exist, so call it only after inflation has finished.
        // true only sets both views to INVISIBLE and leaves headerEnabled and footerEnabled as
        // they are.
        if (!pullEnabled) {
            headerEnabled = footerEnabled = false;
            footerView.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.INVISIBLE);
            headerView.setVisibility(View.INVISIBLE);
        }
    }

    public void setRefreshHeaderAndFooterBackGroupColor(int colorResId) {
        // A resource id of 0 or less sets colour 0, which is fully transparent; any other value is
        // looked up through UiUtils.getColor.
        footerView.setBackgroundColor(colorResId > 0 ? UiUtils.getColor(colorResId) : 0);
        headerView.setBackgroundColor(colorResId > 0 ? UiUtils.getColor(colorResId) : 0);
    }

    public void setRefreshHeaderAndFooterTextColor(int colorResId) {
        // Same rule as the background method: an id of 0 or less gives transparent text.
        headerText.setTextColor(colorResId > 0 ? UiUtils.getColor(colorResId) : 0);
        footerText.setTextColor(colorResId > 0 ? UiUtils.getColor(colorResId) : 0);
    }

    private void initHeader() {
        // Inflating with attachToRoot false keeps the header detached, so addView below can place
        // it with its own layout params.
        headerView = inflater.inflate(R.layout.widget_refreshloadrefresh_header, this, false);
        if (!headerEnabled) {
            headerView.setVisibility(View.INVISIBLE);
        }

        headerArrow = (ImageView) headerView.findViewById(R.id.refreshloadrefresh_header_ico);
        headerText = (TextView) headerView.findViewById(R.id.refreshloadrefresh_header_text);
        headerLastUpdated = (TextView) headerView.findViewById(R.id.refreshloadrefresh_header_at);

        // Must follow the lookup of headerLastUpdated, because setLastUpdated writes to it; null
        // hides the timestamp line.
        setLastUpdated(null);

        headerProgress = (ProgressBar) headerView.findViewById(R.id.refreshloadrefresh_header_progress);

        // The header is measured before it is added so that its height is known; that height
        // becomes both its fixed layout height and the negative margin that hides it.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, headerHeight);
        // A margin of -headerHeight places the header exactly above the visible area, and every
        // later scroll step moves this same margin.
        layoutParams.topMargin = -headerHeight;

        addView(headerView, layoutParams);
    }

    private void initFooter() {
        footerView = inflater.inflate(R.layout.widget_refreshloadrefresh_footer, this, false);
        if (!footerEnabled) {
            footerView.setVisibility(View.INVISIBLE);
        }
        footerArrow = (ImageView) footerView.findViewById(R.id.refreshloadrefresh_flooter_ico);
        footerText = (TextView) footerView.findViewById(R.id.refreshloadrefresh_flooter_text);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.refreshloadrefresh_flooter_progress);

        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, footerHeight);
        // The footer gets no negative margin; it stays below the content until the header margin
        // drops under -headerHeight.
        addView(footerView, layoutParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the XML children are added, so the footer becomes the last child and
        // findContentView sees all of them.
        initFooter();
        findContentView();
    }

    private void findContentView() {
        int childCount = getChildCount();
        // Requires the header, at least one content view and the footer, so fewer than 3 children
        // means no content view was declared.
        if (childCount < 3) {
            throw new IllegalArgumentException("this layout must contain 3 child views");
        }

        // The loop stops before the last child, the footer; if several AdapterViews or ScrollViews
        // are present, the last one found is kept.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            if (child instanceof AdapterView) {
                contentAdapterView = (AdapterView<?>) child;
            }
            if (child instanceof ScrollView) {
                contentScrollView = (ScrollView) child;
            }
        }

        if (contentAdapterView == null && contentScrollView == null) {
            throw new IllegalArgumentException("must contain a AdapterView or ScrollView in this layout!");
        }
    }

    private void measureView(View child) {
        // A view with no layout params is measured as full width and wrap-content height.
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int childHeightSpec;
        int height = params.height;
        // A fixed positive height is measured exactly; MATCH_PARENT, WRAP_CONTENT and 0 are
        // measured UNSPECIFIED so the content decides the height.
        if (height > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int currentY = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the down point without intercepting, so taps and normal scrolling still
                // reach the child.
                lastTouchY = currentY;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = currentY - lastTouchY;
                // lastTouchY is not updated here, so the first delta seen in onTouchEvent runs
                // from the down point; returning true sends the rest of the gesture to
                // onTouchEvent.
                if (shouldIntercept(deltaY)) {
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While touchLocked is set, every event is consumed and nothing moves.
        if (touchLocked) {
            return true;
        }

        int currentY = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (headerEnabled || footerEnabled) {
                    // E.g. a finger moving from raw Y 400 to 430 gives deltaY 30, which
                    // applyScrollDelta scales down to a 9 px margin change.
                    int deltaY = currentY - lastTouchY;
                    // pullDirection comes from shouldIntercept and decides whether this drag
                    // drives the header or the footer.
                    if (headerEnabled && pullDirection == DIRECTION_UP) {
                        updateHeaderState(deltaY);
                    } else if (footerEnabled && pullDirection == DIRECTION_DOWN) {
                        updateFooterState(deltaY);
                    }

                    // Updated after each step, so later deltas are per event rather than measured
                    // from the start of the drag.
                    lastTouchY = currentY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int headerTopMargin = getHeaderTopMargin();
                if (headerEnabled && pullDirection == DIRECTION_UP) {
                    // The header refreshes only when it was pulled fully into view, i.e. the
                    // margin reached 0 or more; otherwise it snaps back to hidden.
                    if (headerTopMargin >= 0) {
                        triggerHeaderRefresh();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                        headerView.setVisibility(View.INVISIBLE);
                    }
                } else if (footerEnabled && pullDirection == DIRECTION_DOWN) {
                    // With headerHeight 100 and footerHeight 80, the margin must reach -180 or
                    // below, which means the whole footer is showing, for the footer to refresh.
                    if (Math.abs(headerTopMargin) >= headerHeight + footerHeight) {
                        triggerFooterRefresh();
                    } else {
                        // Snapping back to -headerHeight brings the content down again and pushes
                        // the footer out of view.
                        setHeaderTopMargin(-headerHeight);
                        footerView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    private boolean shouldIntercept(int deltaY) {
        // Blocks a new drag while either refresh is running, so a loading header or footer is not
        // moved.
        if (headerState == STATE_LOADING || footerState == STATE_LOADING) {
            return false;
        }

        if (!headerEnabled && !footerEnabled) {
            return false;
        }

        if (contentAdapterView != null) {
            // A positive deltaY means the finger moved down, which is a header pull; an empty list
            // has no child 0 and is never intercepted.
            if (deltaY > 0) {
                View topChild = contentAdapterView.getChildAt(0);
                if (topChild == null) {
                    return false;
                }
                // Takes the drag when the first item is at position 0 with its top edge exactly at
                // 0.
                if (contentAdapterView.getFirstVisiblePosition() == 0 &&
                        topChild.getTop() == 0) {
                    headerView.setVisibility(View.VISIBLE);
                    pullDirection = DIRECTION_UP;
                    return true;
                }

                int top = topChild.getTop();
                int padding = contentAdapterView.getPaddingTop();
                // Also accepts a first item that is within 8 px of the list's top padding, e.g.
                // paddingTop 10 and top 12 gives a gap of 2 and intercepts.
                if (contentAdapterView.getFirstVisiblePosition() == 0 &&
                        Math.abs(top - padding) <= 8) {
                    pullDirection = DIRECTION_UP;
                    headerView.setVisibility(View.VISIBLE);
                    return true;
                }
            } else if (deltaY < 0) {
                // Footer pull: the last item must be the adapter's final item and its bottom must
                // not extend past this layout's height.
                View bottomChild = contentAdapterView.getChildAt(contentAdapterView.getChildCount() - 1);
                if (bottomChild == null) {
                    return false;
                }
                if (bottomChild.getBottom() <= getHeight() &&
                        contentAdapterView.getLastVisiblePosition() == contentAdapterView.getCount() - 1) {
                    pullDirection = DIRECTION_DOWN;
                    footerView.setVisibility(View.VISIBLE);
                    return true;
                }
            }
        }

        if (contentScrollView != null) {
            View contentChild = contentScrollView.getChildAt(0);
            // For a ScrollView the header pull needs scrollY 0, meaning scrolled fully to the top.
            if (deltaY > 0 && contentScrollView.getScrollY() == 0) {
                pullDirection = DIRECTION_UP;
                headerView.setVisibility(View.VISIBLE);
                return true;
            } else if (deltaY < 0 && contentChild.getMeasuredHeight() <= getHeight() + contentScrollView.getScrollY()) {
                pullDirection = DIRECTION_DOWN;
                footerView.setVisibility(View.VISIBLE);
                return true;
            }
        }

        return false;
    }

    private void updateHeaderState(int deltaY) {
        // Every drag step moves the header margin, even during a footer pull; the header text and
        // arrow only change here.
        int newTopMargin = applyScrollDelta(deltaY);

        // The RELEASE check stops the flip animation and text from being restarted on every move
        // once the header is fully shown.
        if (newTopMargin >= 0 && headerState != STATE_RELEASE) {
            headerText.setText(R.string.refreshloadrefresh_top_release_tip);
            headerLastUpdated.setVisibility(View.VISIBLE);
            headerArrow.clearAnimation();
            headerArrow.startAnimation(flipUpAnimation);
            headerState = STATE_RELEASE;
        } else if (newTopMargin < 0 && newTopMargin > -headerHeight) {
            headerArrow.clearAnimation();
            headerArrow.startAnimation(flipUpAnimation);
            headerText.setText(R.string.refreshloadrefresh_top_tip);
            headerState = STATE_PULL;
        }
    }

    private void updateFooterState(int deltaY) {
        int newTopMargin = applyScrollDelta(deltaY);

        // Switches to RELEASE once the margin reaches -(headerHeight + footerHeight), the same
        // threshold onTouchEvent uses to trigger the footer refresh.
        if (Math.abs(newTopMargin) >= headerHeight + footerHeight &&
                footerState != STATE_RELEASE) {
            footerText.setText(R.string.refreshloadrefresh_footer_release_tip);
            footerArrow.clearAnimation();
            footerArrow.startAnimation(flipUpAnimation);
            footerState = STATE_RELEASE;
        } else if (Math.abs(newTopMargin) < headerHeight + footerHeight) {
            footerArrow.clearAnimation();
            footerArrow.startAnimation(flipUpAnimation);
            footerText.setText(R.string.refreshloadrefresh_footer_tip);
            footerState = STATE_PULL;
        }
    }

    private int applyScrollDelta(int deltaY) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        // The 0.3 factor damps the drag, e.g. margin -150 with deltaY 20 becomes -144; the cast
        // truncates toward zero, so -100 with deltaY -3 gives -100.9 and stays at -100.
        float newMargin = params.topMargin + deltaY * 0.3f;

        // During a footer pull, downward moves stop once the margin is back to -headerHeight or
        // above, so the header cannot show.
        if (deltaY > 0 && pullDirection == DIRECTION_DOWN &&
                Math.abs(params.topMargin) <= headerHeight) {
            return params.topMargin;
        }

        // During a header pull, upward moves stop once the margin is -headerHeight or below, so
        // the footer cannot show.
        if (deltaY < 0 && pullDirection == DIRECTION_UP &&
                Math.abs(params.topMargin) >= headerHeight) {
            return params.topMargin;
        }

        // setLayoutParams with the changed margin requests a new layout, which shifts the header
        // and every child below it.
        params.topMargin = (int) newMargin;
        headerView.setLayoutParams(params);
        invalidate();

        return params.topMargin;
    }

    private void triggerHeaderRefresh() {
        // Setting LOADING first makes shouldIntercept ignore new drags before the listener runs.
        headerState = STATE_LOADING;

        // A margin of 0 keeps the header fully visible while loading.
        setHeaderTopMargin(0);

        // The animation is cleared and the drawable removed, so the fill-after rotation does not
        // linger behind the progress bar.
        headerArrow.setVisibility(View.GONE);
        headerArrow.clearAnimation();
        headerArrow.setImageDrawable(null);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText(R.string.refreshloadrefresh_top_refreshing_tip);

        // The listener is called on the touch thread at the end of the release handling; a null
        // listener leaves the header in its loading state.
        if (headerListener != null) {
            headerListener.onRefresh(this);
        }
    }

    private void triggerFooterRefresh() {
        footerState = STATE_LOADING;

        // Holds the layout shifted up by the header and footer heights so the footer stays fully
        // visible while loading.
        setHeaderTopMargin(-(headerHeight + footerHeight));

        footerArrow.setVisibility(View.GONE);
        footerArrow.clearAnimation();
        footerArrow.setImageDrawable(null);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.refreshloadrefresh_footer_refreshing_tip);

        if (footerListener != null) {
            footerListener.onRefresh(this);
        }
    }

    private void setHeaderTopMargin(int topMargin) {
        // Sets the margin directly with no damping or limits, unlike applyScrollDelta.
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = topMargin;
        headerView.setLayoutParams(params);
        invalidate();
    }

    public void setLastUpdated(CharSequence lastUpdated) {
        // null hides the line (GONE) instead of showing an empty text.
        if (lastUpdated != null) {
            headerLastUpdated.setVisibility(View.VISIBLE);
            headerLastUpdated.setText(lastUpdated);
        } else {
            headerLastUpdated.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the margin that holds the scroll state; onTouchEvent compares it with the refresh
     * thresholds on release.
     */
    private int getHeaderTopMargin() {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        return params.topMargin;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        this.headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        this.footerListener = listener;
    }
}
