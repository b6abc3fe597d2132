/*
 * A tip bar that slides open and closed by animating its layout height between 0 and maxHeight.
 * setVisibility is routed to setVisibilityAnimated, and a Timer thread runs AnimTask. AnimTask
 * counts steps and sends messages to animHandler, which changes the height on the thread that
 * created the view. When a shrink reaches 0 the view becomes GONE and the IntEventCallback
 * listener gets event 0. Clicks report 0 for the close button and 1 for the body.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 提示窗口
 */
public class TipsView extends LinearLayout {
    IntEventCallback listener = null;
    TextView line1;
    TextView line2;
    private Object tag;
    /**
     * This is the default open height; setMode replaces it for mode 2 with iphone5 and for modes 3
     * and above.
     */
    int maxHeight = ScreenAdapter.dpToPxInt(55);
    private SpannableString spanHint1 = null;
    private SpannableString spanHint2 = null;
    private int color1 = -1;
    private int color2 = -1;
    private int color3 = -1;
    /**
     * Pixels added or removed per animation tick, for both growing and shrinking.
     */
    int stepSize = 8;
    boolean closeOnClick = true;
    ViewGroup.LayoutParams layoutParams = null;
    /**
     * Defaults to 2, which without iphone5 keeps the 55dp default height.
     */
    int animMode = 2;
    Timer timer = null;
    AnimTask animTask = null;
    /**
     * Bound to the creating thread's looper, so height changes requested from the Timer thread are
     * applied here. what 1 grows by one step up to maxHeight, and 0 shrinks by one step and
     * finishes on reaching 0. what -1 forces height 0 and finishes only if the earlier steps have
     * not already done so, so the end callback fires once.
     */
    Handler animHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    layoutParams.height += stepSize;
                    if (layoutParams.height > maxHeight) {
                        layoutParams.height = maxHeight;
                    }
                    setLayoutParams(layoutParams);

                    break;

                case 0:
                    layoutParams.height -= stepSize;
                    if (layoutParams.height < 0) {
                        layoutParams.height = 0;
                    }

                    setLayoutParams(layoutParams);
                    if (layoutParams.height == 0) {
                        onTipsAnimationEnd();
                    }
                    break;

                case -1:
                    if (layoutParams.height != 0) {
                        layoutParams.height = 0;
                        setLayoutParams(layoutParams);

                        onTipsAnimationEnd();
                    }
                    break;
            }

            super.handleMessage(message);
        }
    };

    public TipsView(Context context) {
        super(context);
        init();
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Stores the tag in this class's own field, so setTag and getTag here bypass View's tag
     * storage.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return this.tag;
    }

    private void init() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_tips, this, true);

        line1 = (TextView) findViewById(R.id.widgetview_tipsview_line1);
        line2 = (TextView) findViewById(R.id.widgetview_tipsview_line2);

        findViewById(R.id.widgetview_tipsview_close).setOnClickListener(clickListener);
        findViewById(R.id.widgetview_tipsview_body_layout).setOnClickListener(clickListener);

        setCloseVisible(true);
        setStaticStyle(false);

        // super.setVisibility skips the animated override, which needs layout params the view
        // lacks inside its constructor, and it fires no listener event.
        super.setVisibility(GONE);
    }

    public void setPaddingDp(int leftDp, int rightDp, int topDp, int bottomDp) {
        setPadding(ScreenAdapter.dpToPxInt(leftDp), ScreenAdapter.dpToPxInt(topDp), ScreenAdapter.dpToPxInt(rightDp), ScreenAdapter.dpToPxInt(bottomDp));
    }

    /**
     * With iphone5, mode 2 gives 80dp, 3 gives 88, 4 gives 105 and modes above 4 give 120. Without
     * it, modes 3, 4 and higher give 65, 75 and 85. Mode 2 without iphone5 and modes below 2 keep
     * the current maxHeight.
     */
    public void setMode(int mode, boolean iphone5) {
        animMode = mode;

        if (mode == 2 && iphone5) {
            maxHeight = ScreenAdapter.dpToPxInt(80);
        } else if (mode == 3) {
            maxHeight = ScreenAdapter.dpToPxInt(iphone5 ? 88 : 65);
        } else if (mode == 4) {
            maxHeight = ScreenAdapter.dpToPxInt(iphone5 ? 105 : 75);
        } else if (mode > 4) {
            maxHeight = ScreenAdapter.dpToPxInt(iphone5 ? 120 : 85);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        setVisibilityAnimated(visibility, true);
    }

    public void setVisibilityAnimated(int visibility, boolean animated) {
        // Compares against the real view visibility, which stays VISIBLE during a shrink until
        // onTipsAnimationEnd.
        if (super.getVisibility() == visibility) {
            return;
        }

        if (layoutParams == null) {
            // Cached on first use, so the view must already have layout params from its parent by
            // the first setVisibility call.
            layoutParams = getLayoutParams();
        }

        if (animated) {
            if (visibility == VISIBLE) {
                // Starting from 0 makes the grow run the full range.
                if (layoutParams.height > 0) {
                    layoutParams.height = 0;
                    setLayoutParams(layoutParams);
                }

                super.setVisibility(visibility);

                startAnimation(0, maxHeight);
            } else {
                // Any value other than VISIBLE, INVISIBLE included, shrinks the view and ends as
                // GONE in onTipsAnimationEnd.
                startAnimation(maxHeight, 0);
            }
        } else {
            if (visibility == VISIBLE && layoutParams.height != maxHeight) {
                layoutParams.height = maxHeight;
                setLayoutParams(layoutParams);
            }

            super.setVisibility(visibility);

            // Only the non-animated path reports GONE here, with null; the animated path reports
            // through onTipsAnimationEnd with false.
            if (GONE == visibility && listener != null) {
                listener.onIntEvent(0, null);
            }
        }
    }

    private void startAnimation(int currentH, int targetH) {
        // Cancelling the old timer stops a running grow or shrink so two tasks do not change the
        // height at once.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        animTask = new AnimTask();
        animTask.setRange(currentH, targetH);

        timer = new Timer();
        // Growing ticks every 20 ms and shrinking every 17 ms. For example, with maxHeight 160 px
        // and stepSize 8 a grow takes 20 ticks, about 400 ms.
        timer.schedule(animTask, animTask.growing ? 20L : 17L, !animTask.growing ? 17L : 20L);
    }

    private void onTipsAnimationEnd() {
        super.setVisibility(GONE);

        if (listener != null) {
            listener.onIntEvent(0, false);
        }
    }

    public void setCloseVisible(boolean enable) {
        setCloseButton(enable, enable);
    }

    /**
     * 单独控制关闭按钮
     *
     * @param clickClose 点击TIPS后，tips是否消失
     * @param showBtn    是否显示关闭按钮
     */
    public void setCloseButton(boolean clickClose, boolean showBtn) {
        closeOnClick = clickClose;

        if (showBtn) {
            findViewById(R.id.widgetview_tipsview_close).setVisibility(VISIBLE);
        } else {
            // The close button is hidden only when both flags are false; clickClose alone keeps it
            // visible.
            int vis = (clickClose) ? VISIBLE : GONE;
            findViewById(R.id.widgetview_tipsview_close).setVisibility(vis);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing animates, so for a close button click the listener gets (0, true) at once
            // and (0, false) when the shrink ends.
            if (closeOnClick) {
                setVisibility(GONE);
            }

            if (view.getId() == R.id.widgetview_tipsview_close) {
                if (listener != null) {
                    listener.onIntEvent(0, true);
                }
            } else if (view.getId() == R.id.widgetview_tipsview_body_layout) {
                if (listener != null) {
                    listener.onIntEvent(1, true);
                }
            }
        }
    };

    public void setStaticStyle(boolean enable) {
        if (enable) {
            setBackgroundResource(R.drawable.widgetview_tipsview_static);
            findViewById(R.id.widgetview_tipsview_close).setVisibility(GONE);

            // Adds padding only when left, right and bottom are all zero. setPaddingDp takes left,
            // right, top, bottom, so this gives 6dp sides and 3dp top and bottom.
            if (getPaddingLeft() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
                setPaddingDp(6, 6, 3, 3);
            }

            // Reapplies the current mode with the taller iphone5 heights.
            setMode(animMode, true);
        } else {
            setBackgroundResource(R.drawable.widget_tip_bg);
        }
    }

    /**
     * 动画任务
     */
    private class AnimTask extends TimerTask {
        /**
         * Set by setRange from the direction; it also picks the timer delay and period in
         * startAnimation.
         */
        public boolean growing = false;
        private int startValue;
        private int endValue;

        public void setRange(int start, int end) {
            startValue = start;
            endValue = end;

            if (endValue >= startValue) {
                growing = true;
            } else {
                growing = false;
            }
        }

        @Override
        public void run() {
            // Growing counts startValue up to endValue and sends no final message, since the
            // handler already clamps at maxHeight.
            if (growing) {
                if (startValue >= endValue) {
                    timer.cancel();
                    return;
                }

                startValue += stepSize;

                animHandler.sendEmptyMessage(1);
            } else {
                // Shrinking counts endValue up toward startValue. From 160 to 0 with step 8 it
                // sends twenty 0 messages, then a -1 so the height is sure to end at 0.
                if (endValue >= startValue) {
                    timer.cancel();
                    animHandler.sendEmptyMessage(-1);
                    return;
                }

                endValue += stepSize;

                animHandler.sendEmptyMessage(0);
            }
        }
    }
}
