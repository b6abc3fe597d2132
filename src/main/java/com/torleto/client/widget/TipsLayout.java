/*
 * Shows a one-line banner with the ID card hint and a close button that hides it. The type field
 * selects the behavior: init and setType set the text only for type 1, which is also the default.
 * The close button likewise hides the banner only for type 1.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;

public class TipsLayout extends RelativeLayout {
    private Context context;

    private View rootView;
    private RelativeLayout contentLayout;
    private TextView hintText;
    private ImageView closeButton;

    /**
     * Defaults to 1, so a newly built layout is visible with the ID card hint without any setType
     * call.
     */
    private int type = 1;

    public TipsLayout(Context context) {
        super(context);

        this.context = context;

        init();
    }

    public TipsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        init();
    }

    public TipsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        init();
    }

    private void init() {
        if (rootView == null) {
            rootView = View.inflate(this.context, R.layout.layout_top_tips, this);
        }

        contentLayout = rootView.findViewById(R.id.rll_layout);
        hintText = rootView.findViewById(R.id.tv_top_tips_hint);
        closeButton = rootView.findViewById(R.id.btn_close);

        updateHint();

        bindListeners();
    }

    /**
     * Only type 1 gets text; other types keep whatever the inflated layout holds.
     */
    private void updateHint() {
        if (type == 1) {
            rootView.setVisibility(View.VISIBLE);

            hintText.setText(context.getResources().getString(R.string.idcard_tips1));
        }
    }

    private void bindListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.btn_close) {
                    if (type == 1) {
                        rootView.setVisibility(View.GONE);
                    }
                } else if (id == R.id.rll_layout || id == R.id.tv_top_tips_hint) {
                    if (type == 1) {
                    }
                }
            }
        };

        contentLayout.setOnClickListener(onClickListener);
        hintText.setOnClickListener(onClickListener);

        closeButton.setOnClickListener(onClickListener);
    }

    /**
     * Unlike updateHint, this does not make the root visible again, so a banner closed earlier
     * stays hidden.
     */
    public void setType(int type) {
        this.type = type;

        if (this.type == 1) {
            hintText.setText(context.getResources().getString(R.string.idcard_tips1));
        }
    }
}
