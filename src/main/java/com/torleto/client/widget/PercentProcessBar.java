/*
 * Shows a progress bar with a percent label, both inflated from one layout. setPercent updates the
 * text and the progress together. The two visibility setters toggle each part on its own, using
 * GONE so a hidden part takes no space.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.raldedor.packet.R;

public class PercentProcessBar extends LinearLayout {

    public Context context;
    private ProgressBar progressBar;
    private Button percentText;

    public PercentProcessBar(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public PercentProcessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Inflating with attachToRoot true makes the layout's children direct children of this
     * LinearLayout, so findViewById on this view finds the bar and the label, which is a Button.
     */
    void initView() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /** 将layout文件转换成View */
        mInflater.inflate(R.layout.widget_load_status_percent, this, true);
        progressBar = (ProgressBar) findViewById(R.id.widget_load_status_percent_bar);
        percentText = (Button) findViewById(R.id.widget_load_status_percent_percent);
    }

    /**
     * Changes gravity on the label's existing LayoutParams object without requesting a layout, so
     * the change shows at the next layout pass.
     */
    public void setLayoutGravity(int gravity) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) percentText.getLayoutParams();
        lp.gravity = gravity;
    }

    /**
     * Writes the value as given. For example, 42 gives the text "42%" and progress 42, which fills
     * 42% only while the bar's max stays at its default of 100.
     */
    public void setPercent(int val) {
        percentText.setText(val + "%");
        progressBar.setProgress(val);
    }

    public void setPercentVisibility(boolean show) {
        percentText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setStatusVisibility(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
