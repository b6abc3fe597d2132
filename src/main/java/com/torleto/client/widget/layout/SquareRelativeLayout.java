/*
 * Keeps a RelativeLayout square by measuring it with its width as both dimensions, ignoring the
 * offered height, so a 300-pixel-wide view ends up 300 pixels tall.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWdithSize = getMeasuredWidth();
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWdithSize, View.MeasureSpec.EXACTLY);
        // Passing the width spec twice makes super measure the children and set the final size as
        // width by width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
