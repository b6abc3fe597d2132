/*
 * Builds a call-screen button from an icon stacked above a text label. A three-state ToggleState
 * selects the icon and the label color. The menu id passed to setMenuItem picks a fixed drawable
 * pair and caption for ids 1 to 8, and other ids use the image resource id fields. Click or touch
 * handling is installed only by setMenuItem, so the button ignores input until that call. In click
 * mode a tap toggles between OFF and ON; in touch mode the image flips while the finger is down
 * and the state stays put.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.enums.ToggleState;
import com.torleto.platform.events.ViewActionListener;
import com.torleto.platform.tools.UiUtils;

/**
 * 通话 ui, 专用.
 */
public class CallControlBtn extends LinearLayout {
    private ImageView icon;
    private TextView label;
    /**
     * 0 selects a 45 dp icon and 1 a 60 dp icon; it is set through setIcoSizeModel.
     */
    int iconSizeModel = 0;
    ViewActionListener listener = null;
    ToggleState state = ToggleState.OFF;
    /**
     * True installs click handling and false raw touch handling; setMenuItem sets it as the
     * inverse of isTouchMode.
     */
    boolean clickMode = true;
    private int menuId = 0;
    public Context context;
    private int offImageResId = 0;
    private int onImageResId = 0;
    private int disabledImageResId = 0;
    private String text = "";

    public CallControlBtn(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CallControlBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * The label has 3 dp padding left and right and 10 dp on top, which separates it from the
     * icon. Color and icon size are applied once both children exist.
     */
    void initView() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        addView(icon, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        label = new TextView(context);
        label.setTextSize(14);
        final int i = ScreenAdapter.dpToPxInt(10);
        final int j = ScreenAdapter.dpToPxInt(3);
        label.setPadding(j, i, j, 0);
        addView(label, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateTextColor();
        updateIconSize();
    }

    /**
     * Listeners go on the icon and the label, not on the container, so a tap on either child
     * counts. Calling this again replaces the earlier listeners on both.
     */
    void setupClickListeners() {
        if (clickMode) {
            View.OnClickListener listen = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OFF becomes ON and reports onViewPressed; ON becomes OFF and reports
                    // onViewReleased; both redraw the icon. DISABLE keeps its state and reports
                    // onViewCancelled.
                    switch (state) {
                        case OFF:
                            state = ToggleState.ON;
                            if (listener != null)
                                listener.onViewPressed(CallControlBtn.this);
                            refreshImage();
                            break;
                        case ON:
                            state = ToggleState.OFF;
                            if (listener != null)
                                listener.onViewReleased(CallControlBtn.this);
                            refreshImage();
                            break;
                        case DISABLE:
                            if (listener != null)
                                listener.onViewCancelled(CallControlBtn.this);
                            break;
                    }
                }
            };
            icon.setOnClickListener(listen);
            label.setOnClickListener(listen);
        } else {
            OnTouchListener listener = new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // On touch down the icon previews the opposite state as press feedback without
                    // changing state. DISABLE keeps its disabled image.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        switch (state) {
                            case OFF:
                                setImageState(ToggleState.ON);
                                break;
                            case ON:
                                setImageState(ToggleState.OFF);
                                break;
                            case DISABLE:
                                setImageState(ToggleState.DISABLE);
                                break;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // On lift the state is left as it was. OFF and ON both fire onViewPressed
                        // and DISABLE fires onViewCancelled. refreshImage then restores the icon
                        // for the current state, and a cancel only restores the icon.
                        switch (state) {
                            case OFF:
                                state = ToggleState.OFF;
                                if (CallControlBtn.this.listener != null) {
                                    CallControlBtn.this.listener.onViewPressed(CallControlBtn.this);
                                }
                                refreshImage();
                                break;
                            case ON:
                                state = ToggleState.ON;
                                if (CallControlBtn.this.listener != null) {
                                    CallControlBtn.this.listener.onViewPressed(CallControlBtn.this);
                                }
                                refreshImage();
                                break;
                            case DISABLE:
                                if (CallControlBtn.this.listener != null) {
                                    CallControlBtn.this.listener.onViewCancelled(CallControlBtn.this);
                                }
                                break;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        refreshImage();
                    }
                    // Returning true consumes the gesture, so the child keeps receiving the later
                    // UP and CANCEL events.
                    return true;
                }
            };
            icon.setOnTouchListener(listener);
            label.setOnTouchListener(listener);
        }
    }

    public void setOnSelectListener(ViewActionListener listener) {
        this.listener = listener;
    }

    public int getMenuId() {
        return menuId;
    }


    /**
     * Resets the state to OFF, sets the caption and installs listeners. menuId must be stored
     * before setState, because refreshImage reads it to choose the drawable.
     */
    public void setMenuItem(boolean isTouchMode, int menuId) {
        this.clickMode = !isTouchMode;
        this.menuId = menuId;
        setState(ToggleState.OFF);
        updateText();
        setupClickListeners();
    }

    /**
     * Reuses the icon's existing params when present, otherwise wrap-content ones, then forces a
     * square of 45 or 60 dp.
     */
    void updateIconSize() {
        LayoutParams lp = (LayoutParams) icon.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        if (iconSizeModel == 0) {
            lp.height = lp.width = ScreenAdapter.dpToPxInt(45);
        } else {
            lp.height = lp.width = ScreenAdapter.dpToPxInt(60);
        }
        icon.setLayoutParams(lp);
    }

    public void setIcoSizeModel(boolean big) {
        this.iconSizeModel = big ? 1 : 0;
        updateIconSize();
    }

    /**
     * ON uses the app main color; OFF and DISABLE both use white.
     */
    void updateTextColor() {
        switch (state) {
            case OFF: //默认显示需要样式这里设置就行
                label.setTextColor(Color.WHITE);
                break;
            case ON:
                label.setTextColor(UiUtils.getColor(R.color.app_default_main_color_s));
                break;
            case DISABLE: //默认显示需要样式这里设置就行
                label.setTextColor(Color.WHITE);
                break;
        }
    }


    /**
     * For ids 1 to 8 the isDisable flag changes nothing, so OFF and DISABLE show the same
     * drawable. Only other ids choose between disabledImageResId and offImageResId.
     */
    int getImageResId(boolean isDisable) {
        switch (menuId) {
            case 1:
                return R.drawable.btn_talk_mute;
            case 2:
                return R.drawable.btn_talk_speaker;
            case 3:
                return R.drawable.btn_talk_send_gift;
            case 4:
                return R.drawable.btn_talk_hangup;
            case 5:
                return R.drawable.btn_talk_anwer;
            case 6:
                return R.drawable.btn_talk_record;
            case 7:
                return R.drawable.btn_talk_record_video;
            case 8:
                return R.drawable.btn_talk_filter;
            default:
                return isDisable ? disabledImageResId : offImageResId;
        }
    }

    /**
     * Returns the ON-state drawable; ids outside 1 to 8 fall back to onImageResId.
     */
    int getStateOnImageResId() {
        switch (menuId) {
            case 1:
                return R.drawable.btn_talk_mute_no;
            case 2:
                return R.drawable.btn_talk_speaker_sel;
            case 3:
                return R.drawable.btn_talk_send_gift_sel;
            case 4:
                return R.drawable.btn_talk_hangup_sel;
            case 5:
                return R.drawable.btn_talk_anwer_sel;
            case 6:
                return R.drawable.btn_talk_record_sel;
            case 7:
                return R.drawable.btn_talk_record_video_sel;
            case 8:
                return R.drawable.btn_talk_filter_sel;
            default:
                return onImageResId;
        }
    }

    void refreshImage() {
        setImageState(state);
    }

    /**
     * Draws the icon for the given state without storing that state; the touch handler uses this
     * to preview the opposite state.
     */
    void setImageState(ToggleState state) {
        switch (state) {
            case OFF:
                icon.setImageResource(getImageResId(false));
                break;
            case ON:
                icon.setImageResource(getStateOnImageResId());
                break;
            case DISABLE:
                icon.setImageResource(getImageResId(true));
                break;
        }
    }

    /**
     * Ids outside 1 to 8 leave the label text unchanged.
     */
    private void updateText() {
        switch (menuId) {
            case 1:
                label.setText(R.string.calling_cols_quiet);
                break;
            case 2:
                label.setText(R.string.calling_cols_carry);
                break;
            case 3:
                label.setText(R.string.calling_cols_gift);
                break;
            case 4:
                label.setText(R.string.calling_cols_handup);
                break;
            case 5:
                label.setText(R.string.calling_cols_accpet);
                break;
            case 6:
                label.setText(R.string.calling_cols_record_audio);
                break;
            case 7:
                label.setText(R.string.calling_cols_record_video);
                break;
            case 8:
                label.setText(R.string.calling_cols_filter);
                break;
        }
    }

    /**
     * Changes the state from outside. It also updates the label color and fires no listener
     * callback.
     */
    public void setState(ToggleState state) {
        this.state = state;
        updateTextColor();
        refreshImage();
    }

    /**
     * Sets the caption directly. An icon set through setIco is replaced by the next refreshImage,
     * which any state change or touch triggers.
     */
    public void setText(int stringId) {
        label.setText(stringId);
    }

    public void setIco(int resId) {
        icon.setImageResource(resId);
    }

}
