/*
 * Stacks a main content view (child 0) above an optional bottom view (child 1) and hides the
 * bottom view when the offered height shrinks, for example when a soft keyboard takes space.
 * loadLayouts adds the children. onMeasure sets bottomHidden by comparing the offered height with
 * a threshold that computeHeightDelta keeps, measures the bottom view at its natural height and
 * gives child 0 the rest. onLayout then pins the bottom view to the bottom edge. Orientation
 * changes are tracked so a rotation is not mistaken for a keyboard.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.MainBarMenu;

public class StretchLayout extends FrameLayout {

    int childLimit = 2;
    int[] childLayoutIds = null;

    /**
     * Read once in the constructor and subtracted from screen heights in computeHeightDelta.
     */
    int statusBarHeight = 0;

    MainBarMenu bottomBar = null;

    /**
     * bottomVisible is the caller's switch; bottomHidden is recomputed on each measure and read by
     * onLayout.
     */
    boolean bottomVisible     = true, bottomHidden = false;

    // -10 marks a not yet computed value
    int orientationState = -10,
            heightThreshold = -10;

    public StretchLayout( Context context ) {
        super(context);
        initStatusBarHeight();
    }

    private void initStatusBarHeight() {
        statusBarHeight = ScreenAdapter.getStatusBarHeight();
    }

    public void setButtomVisible( boolean visible ) {
        this.bottomVisible = visible;
    }

    public MainBarMenu getDeskTopButtomBar() {
        return this.bottomBar;
    }

    public void setContentView( int layoutId ) {
        loadLayouts(layoutId, -1000);
    }

    public void setOnlyContextView( int layoutId ) {
        loadLayouts(layoutId, -1001);
    }

    // -1000 adds the bottom bar menu, -1001 adds no bottom view, any other value is inflated as a layout
    public void loadLayouts( int topLayout, int buttomLayout ) {
        // Children are added in array order, so the top layout becomes child 0 and the bottom one
        // child 1; children added earlier stay.
        childLayoutIds = new int[]{topLayout, buttomLayout};
        if ( childLayoutIds != null ) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for ( int layoutId : childLayoutIds ) {
                if ( layoutId == -1000 ) {
                    // bottom bar menu
                    bottomBar = new MainBarMenu(getContext());
                    bottomBar.init(getContext());
                    addView(bottomBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else if ( layoutId == -1001 ) {
                    // content only
                } else {
                    inflater.inflate(layoutId, this, true);
                }
            }
        }
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout(changed, left, top, right, bottom);

        // Only an exact pair is positioned here; with a single child the frame's default layout
        // stands.
        if ( getChildCount() == 2 ) {
            int buttomTop = 0;
            View v = getChildAt(1);

            if ( !bottomHidden ) {
                v.setVisibility(View.VISIBLE);
                buttomTop = v.getMeasuredHeight();
                // Example: a 1800-pixel-high frame with a 150-pixel bar puts the bar at 1650 to
                // 1800 and child 0 at 0 to 1650.
                v.layout(0, getMeasuredHeight() - buttomTop, getMeasuredWidth(), getMeasuredHeight());
            } else
                v.setVisibility(View.GONE);

            getChildAt(0).layout(0, 0, right, getMeasuredHeight() - buttomTop);
        } else if ( getChildCount() > 2 )
            try {
                throw new Exception("view m_fileId list is Max threee layout");
            } catch(Exception e) {
            }
    }

    public int computeHeightDelta( ) {
        // The first call sets the threshold to full screen height minus the status bar.
        if ( heightThreshold == -10 )
            heightThreshold = ScreenAdapter.screenHeight - statusBarHeight;

        int tHeightThreshold = heightThreshold;
        Configuration configuration = getResources().getConfiguration();
        // Portrait or a hidden hard keyboard counts as state 1, anything else as state 2. Only a
        // switch between states recomputes the threshold from the current display height, and the
        // first call (state -10) returns 0. Example: threshold 1800, then landscape with 1080
        // pixels and a 60-pixel status bar gives 1020, so the call returns -780.
        if ( configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                || configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ) {
            if ( orientationState == 2 ) {

                tHeightThreshold = getResources().getDisplayMetrics().heightPixels - statusBarHeight;
            }
            orientationState = 1;
        } else {
            if ( orientationState == 1 ) {
                tHeightThreshold = getResources().getDisplayMetrics().heightPixels - statusBarHeight;
            }
            orientationState = 2;
        }

        int hDelta = tHeightThreshold - heightThreshold;
        heightThreshold = tHeightThreshold;
        return hDelta;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int hlevel = MeasureSpec.getSize(heightMeasureSpec);

        if ( bottomVisible ) {
            // getHeight is 0 before the first layout, so the first pass takes the else branch. A
            // shrinking height hides the bar only below a positive threshold, so a threshold still
            // at -10 keeps it shown.
            if ( hlevel < this.getHeight() ) {
                if ( hlevel < heightThreshold && heightThreshold > 0 )
                    bottomHidden = true;
                else
                    bottomHidden = false;
            } else {
                int hDelta = computeHeightDelta();
                // A nonzero delta means the orientation changed, and bottomHidden keeps its old
                // value for this pass. Otherwise a gap of more than 10 pixels hides the bar: with
                // threshold 1800, 1795 offered shows it and 1000 hides it.
                if ( hDelta == 0 ) {
                    if ( heightThreshold - hlevel > 10 )
                        bottomHidden = true;
                    else
                        bottomHidden = false;
                }
            }
        } else {
            bottomHidden = true;
        }

        int height = 0;
        if ( getChildCount() > 1 && !bottomHidden ) {
            // Measured with no height limit so the bottom view takes its natural height.
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            getChildAt(1).measure(widthMeasureSpec, heightSpec);
            height = getChildAt(1).getMeasuredHeight();
        }

        // Child 0 must exist, since it is always measured; it gets exactly the offered height
        // minus the bottom view's height.
        int mainHeightSpec = MeasureSpec.makeMeasureSpec(hlevel - height, MeasureSpec.EXACTLY);
        getChildAt(0).measure(widthMeasureSpec, mainHeightSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), hlevel);
    }
}
