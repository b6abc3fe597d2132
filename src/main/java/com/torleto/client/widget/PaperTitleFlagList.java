/*
 * Draws a horizontal strip of small coloured text badges that are created on demand. Each show
 * method creates its TextView on its first call and appends it; later calls only make it visible
 * again. Every show call also makes the whole strip visible, and the order of first calls sets the
 * badge order from left to right. hide hides only the strip, so the next show call brings back
 * every badge created so far.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.tools.UiUtils;

public class PaperTitleFlagList extends LinearLayout {
    Context context;
    TextView topFlag = null;
    TextView recommFlag = null;
    TextView extraFlag = null;
    TextView findFlag = null;

    public PaperTitleFlagList(Context context) {
        super(context);
        init(context);
    }

    public PaperTitleFlagList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PaperTitleFlagList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    private void init(Context context){
        setOrientation(LinearLayout.HORIZONTAL);
        this.context = context;
    }

    /**
     * Builds a badge with 11sp white text, 3dp/2dp padding and a 2dp right margin, and adds it to
     * this layout. It returns the badge so the caller can keep it in its field and avoid adding it
     * twice.
     */
    private TextView createFlag(String text, int resid){
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.rightMargin = ScreenAdapter.dpToPxInt(2);

        int dp3 = ScreenAdapter.dpToPxInt(3);
        int dp2 = ScreenAdapter.dpToPxInt(2);

        TextView tp = new TextView(context);
        tp.setText(text);
        tp.setTextSize(11);
        tp.setPadding(dp3, dp2, dp3, dp2);
        tp.setBackgroundResource(resid);
        tp.setTextColor(UiUtils.getColor(R.color.white));
        tp.setLayoutParams(params);
        this.addView(tp);

        return tp;
    }

    /**
     * Hides the whole strip while the badges keep their own visibility.
     */
    public void hide(){
        setVisibility(GONE);
    }

    public void showTopFlag(){
        if (topFlag != null){
            topFlag.setVisibility(VISIBLE);
        }else{
            // Created on first use. The top and find badges share the same background drawable.
            topFlag = createFlag(UiUtils.getString(R.string.flag_top), R.drawable.shape_round_fine);
        }
        setVisibility(VISIBLE);
    }

    public void showRecommFlag(){
        if(recommFlag != null){
            recommFlag.setVisibility(VISIBLE);
        }else{
            recommFlag = createFlag(UiUtils.getString(R.string.flag_recomm), R.drawable.shape_round_comm);
        }
        setVisibility(VISIBLE);
    }

    public void showFindFlag(){
        if(findFlag != null){
            findFlag.setVisibility(VISIBLE);
        }else{
            findFlag = createFlag(UiUtils.getString(R.string.flag_find), R.drawable.shape_round_fine);
        }
        setVisibility(VISIBLE);
    }
}
