/*
 * Builds a video beauty panel: it inflates layout_beauty and fills scrollLayout with one tappable
 * item per VideoEffect filter. Each user action is reported to one IntEventCallback as an integer
 * code plus a value. Confirm sends 1 and close sends 4. The first and third sliders send 2 and 6
 * with a float, the second sends 3 with progress plus one, and a filter tap sends 5 with its
 * FilterType. The host writes state back through setSeekBar1 to setSeekBar3, setFilterType and
 * setSeekBarLayout.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;
import com.netease.vcloud.video.effect.VideoEffect;

public class BeautyLayout extends LinearLayout {
    private LinearLayout contentLayout;
    private LinearLayout scrollLayout;
    private LinearLayout adjustLayout;
    private LinearLayout noneHintLayout;
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private SeekBar seekBar3;
    private TextView closeButton;
    private TextView confirmButton;

    /**
     * Until this is called, slider and filter-item events are dropped.
     */
    public void setListener(IntEventCallback listener) {
        this.listener = listener;
    }

    IntEventCallback listener;

    public BeautyLayout(Context context) {
        super(context);
        initViews();
    }

    public BeautyLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BeautyLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating with attachToRoot true makes layout_beauty's views this panel's children. The
     * findViewById lookups depend on those ids existing. addFilterItems must run after
     * scrollLayout has been found.
     */
    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_beauty, this, true);
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        scrollLayout = (LinearLayout) findViewById(R.id.scroll_layout);
        adjustLayout = (LinearLayout) findViewById(R.id.layout1);
        noneHintLayout = (LinearLayout) findViewById(R.id.layout3);
        seekBar1 = (SeekBar) findViewById(R.id.seekbar1);
        seekBar2 = (SeekBar) findViewById(R.id.seekbar2);
        seekBar3 = (SeekBar) findViewById(R.id.seekbar3);
        closeButton = (TextView) findViewById(R.id.tv_btn_close);
        confirmButton = (TextView) findViewById(R.id.tv_btn);

        addFilterItems();
        setupListeners();

    }

    private void addFilterItems() {
        // The order of this ten-entry array is the display order in scrollLayout.
        VideoEffect.FilterType[] filterTypes = {VideoEffect.FilterType.none,
                VideoEffect.FilterType.nature,
                VideoEffect.FilterType.whiten,
                VideoEffect.FilterType.healthy,
                VideoEffect.FilterType.tender,
                VideoEffect.FilterType.clean,
                VideoEffect.FilterType.calm,
                VideoEffect.FilterType.pixar,
                VideoEffect.FilterType.brooklyn,
                VideoEffect.FilterType.fairytale};
        for (VideoEffect.FilterType filterType : filterTypes) {
            addFilterItem(filterType);
        }
    }

    private void setupListeners() {
        // Both buttons share one listener, told apart by view id. It calls listener directly, so
        // setListener has to come before either button is tapped.
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_btn:
                        listener.onIntEvent(1, null);
                        break;
                    case R.id.tv_btn_close:
                        listener.onIntEvent(4, null);
                        break;
                }
            }
        };
        confirmButton.setOnClickListener(onClickListener);
        closeButton.setOnClickListener(onClickListener);
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                    // Sends the raw progress as a Float with code 2.
                                                    // fromUser is not checked, so drags and programmatic
                                                    // setProgress calls both report.
                                                    if(listener != null)
                                                        listener.onIntEvent(2,(float)progress);
                                                }

                                                @Override
                                                public void onStartTrackingTouch(SeekBar seekBar) {

                                                }

                                                @Override
                                                public void onStopTrackingTouch(SeekBar seekBar) {

                                                }
                                            }
        );

        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                    // Code 3 sends the progress plus one as an Integer,
                                                    // so progress 0 arrives as 1 and the maximum arrives
                                                    // as max + 1.
                                                    if(listener != null)
                                                        listener.onIntEvent(3,progress + 1);
                                                }

                                                @Override
                                                public void onStartTrackingTouch(SeekBar seekBar) {

                                                }

                                                @Override
                                                public void onStopTrackingTouch(SeekBar seekBar) {

                                                }
                                            }
        );

        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Code 6 mirrors the first slider: the raw progress as a Float.
                if(listener != null)
                    listener.onIntEvent(6,(float)progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * SeekBar.setProgress notifies the change listener when the value changes. Restoring a value
     * this way therefore also sends that slider's event code to the listener.
     */
    public void setSeekBar1(int progress){
        if(seekBar1 != null){
            seekBar1.setProgress(progress);
        }
    }

    public void setSeekBar2(int progress){
        if(seekBar2 != null){
            seekBar2.setProgress(progress);
        }
    }

    public void setSeekBar3(int progress){
        if(seekBar3 != null){
            seekBar3.setProgress(progress);
        }
    }

    /**
     * Only moves the highlight; the slider/hint visibility needs its own setSeekBarLayout call.
     */
    public void setFilterType(VideoEffect.FilterType filterType){
        setViewSelected(filterType);
    }

    private void addFilterItem(VideoEffect.FilterType filterType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Each item is inflated without a parent and tagged with its FilterType, so
        // setViewSelected can find it by equality.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_beauty_item, null);
        TextView titleTextView = (TextView) layout.findViewById(R.id.tv_baeuty_title);
        ImageView iconImageView = (ImageView) layout.findViewById(R.id.iv_beauty_ico);
        bindFilterItem(filterType, titleTextView, iconImageView);

        layout.setTag(filterType);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing, not even highlighting. Otherwise it
                // switches the slider panel, highlights this item and then reports code 5 with the
                // FilterType.
                if(listener != null){
                    setSeekBarLayout(filterType.name());
                    setViewSelected(filterType);
                    listener.onIntEvent(5,filterType);
                }
            }
        });

        scrollLayout.addView(layout);
    }

    private void bindFilterItem(VideoEffect.FilterType filterType, TextView titleTextView, ImageView iconImageView) {
        // Each filter gets a label string from the core module's resources and an icon from this
        // module's drawables. A type outside these cases keeps the item layout's default text and
        // image.
        switch (filterType) {
            case none:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_none));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_normal));
                break;
            case nature:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_nature));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_ziran));
                break;
            case clean:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_clean));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_ganjing));
                break;
            case healthy:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_healthy));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_jiankan));
                break;
            case tender:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_tender));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_wenyo));
                break;
            case whiten:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_whiten));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_meibai));
                break;
            case brooklyn:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_brooklyn));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_brooklyn));
                break;
            case calm:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_calm));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_pengjing));
                break;
            case pixar:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_pixar));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_pix));
                break;
            case fairytale:
                titleTextView.setText(UiUtils.getString(com.torleto.jtycore.R.string.filter_fairytale));
                iconImageView.setImageDrawable(UiUtils.getDrawable(R.drawable.video_filter_tonghua));
                break;
        }
    }

    /**
     * Every child of scrollLayout is checked. The matching child gets the selected background and
     * the others have theirs cleared, so at most one item is highlighted. This relies on each
     * child carrying a tag, which addFilterItem sets.
     */
    private void setViewSelected(VideoEffect.FilterType tag) {
        for (int i = 0; i < scrollLayout.getChildCount(); i++) {
            if(scrollLayout.getChildAt(i).getTag().equals(tag)){
                scrollLayout.getChildAt(i).setBackground(UiUtils.getDrawable(R.drawable.item_beauty_selected));
            }else{
                scrollLayout.getChildAt(i).setBackground(null);
            }
        }
    }

    /**
     * Takes the enum name as a string. "none" hides the adjustment sliders and shows the hint; any
     * other value shows the sliders and hides the hint.
     */
    public void setSeekBarLayout(String type) {
        if ("none".equals(type)) {
            adjustLayout.setVisibility(GONE);
            noneHintLayout.setVisibility(VISIBLE);
        } else {
            adjustLayout.setVisibility(VISIBLE);
            noneHintLayout.setVisibility(GONE);
        }
    }

    /**
     * Type 1 picks the in-call background color; every other value gives full black.
     */
    public void setBg(int type){
        if(type == 1){
            contentLayout.setBackgroundColor(UiUtils.getColor(R.color.beauty_layout_call_bg));
        }else{
            contentLayout.setBackgroundColor(UiUtils.getColor(R.color.full_black_bg));
        }
    }
}
