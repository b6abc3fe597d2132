/*
 * Shows a gift combo control with two states. In the idle state only the send button is visible;
 * in the active state the gift icon, an x count and a RingProgress are shown. setGift switches to
 * active and calls startProgress on the ring, and when the ring calls back through
 * progressListener, reset returns to idle and clears the gift. Clicks go out through the
 * TripleArgEventCallback: event 1 for the send button, and event 2 with the current gift for the
 * ring.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;

public class GiftComboLayout extends RelativeLayout{
    private ImageView sendView, giftIcon;
    private TextView countText;
    private RingProgress progressRing;
    private RelativeLayout giftLayout;
    private GiftItem gift;
    /**
     * Receives click events; while it is null, clicks are ignored.
     */
    private TripleArgEventCallback listener = null;
    private int comboCount = 0;

    public GiftComboLayout(Context context) {
        super(context);
        initViews();
    }

    public GiftComboLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GiftComboLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void setListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    private void initViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_gift_combo, this);
        sendView = (ImageView) v.findViewById(R.id.iv_send_gift);
        giftLayout = (RelativeLayout) v.findViewById(R.id.layout_gift);
        giftIcon = (ImageView) v.findViewById(R.id.iv_gift_ico);
        countText = (TextView) v.findViewById(R.id.tv_gift_name);
        progressRing = (RingProgress) v.findViewById(R.id.progressBar);
        progressRing.setListener(progressListener);
        bindListeners();
    }

    private void bindListeners() {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both views and tells them apart by id.
                switch (v.getId()) {
                    case R.id.iv_send_gift:
                        if (listener != null)
                            listener.onTripleEvent(1, null, null, null);
                        break;
                    case R.id.progressBar:
                        // Event 2 needs a gift, so ring clicks after reset do nothing.
                        if (gift != null && listener != null)
                            listener.onTripleEvent(2, gift, null, null);
                        break;
                }
            }
        };
        sendView.setOnClickListener(clickListener);
        progressRing.setOnClickListener(clickListener);
    }

    /**
     * gift must not be null, because its icon and count are read on every call.
     */
    public void setGift(GiftItem gift) {
        if (this.gift != null) {
            if (this.gift.id != gift.id)
                comboCount = 0;
        }
        this.gift = gift;
        ImageLoaderUtil.loadObjectWithSize(getContext(), giftIcon, (Object) gift.icon, 0, 0);
        comboCount = gift.count;
        // The label shows gift.count, so a count of 3 gives x3.
        countText.setText("x" + comboCount);
        // Hides the send button while the combo is active.
        sendView.setVisibility(View.GONE);
        progressRing.setVisibility(View.VISIBLE);
        giftLayout.setVisibility(View.VISIBLE);
        progressRing.startProgress();
    }

    /**
     * 进度条倒计时结束;进入初始状态 不显示任何信息
     **/
    IntEventCallback progressListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int e, Object arg1) {
            // The event code and argument are ignored, so any callback from the ring resets the
            // control.
            reset();
        }
    };

    private void reset() {
        gift = null;
        comboCount = 0;
        sendView.setVisibility(View.VISIBLE);
        progressRing.setVisibility(View.GONE);
        // INVISIBLE keeps the gift area's space in the layout, while the ring is removed with
        // GONE.
        giftLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the label changes and startProgress is called again; the comboCount field and gift stay
     * as they are.
     */
    public void setComboCount(int comboCount) {
        countText.setText("x" + comboCount);
        progressRing.startProgress();
    }

}
