/*
 * A WebView that reports its own size changes. Both constructors register a global layout
 * listener. On each layout pass the listener compares the measured size with the last size seen,
 * and on any difference it passes the width and height deltas plus the new size to the
 * BoundsCallback, then stores the new size. destroy unregisters the listener after destroying the
 * WebView.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.torleto.client.callback.BoundsCallback;

/**
 * 支持监听大小变化的WebView
 */
public class WebVewAutoLayout extends WebView {

    BoundsCallback sizeChangeListener = null;
    private int lastHeight = 0;
    private int lastWidth = 0;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int h = WebVewAutoLayout.this.getMeasuredHeight();
            int w = WebVewAutoLayout.this.getMeasuredWidth();

            // The stored size starts at 0, so the first layout reports the full size as the delta:
            // 1080x600 gives deltas of 1080 and 600. The stored size updates even when no listener
            // is set, so a listener added later only sees later changes.
            if (h > lastHeight || h < lastHeight || w > lastWidth || w < lastWidth) {//宽高已经改变
                if (sizeChangeListener != null)
                    sizeChangeListener.onBoundsChanged(w - lastWidth, h - lastHeight, w, h);
                lastHeight = h;
                lastWidth = w;
            }

        }
    };

    public WebVewAutoLayout(Context context) {
        super(context);
        initLayoutListener();
    }

    public WebVewAutoLayout(Context context, AttributeSet set) {
        super(context, set);
        initLayoutListener();
    }

    protected void initLayoutListener() {
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(globalLayoutListener);
    }

    public void setSizeChannelListener(BoundsCallback listener) {
        this.sizeChangeListener = listener;
    }

    @Override
    public void destroy() {
        super.destroy();
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(globalLayoutListener);
    }
}
