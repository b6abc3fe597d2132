/*
 * A clickable settings cell that inflates its layout into itself on the first setData call and
 * reports taps on its row to listener with its itemId and the tapped view.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;

// widget_setting_itemview_item

public class SettingItemViewItem extends LinearLayout {
    private Context context;
    View rootView = null;
    ImageView iconView;
    TextView titleView;
    View tipsView;
    RelativeLayout rowLayout = null;
    public int itemId = 0;
    public IntEventCallback listener = null;

    /**
     * Reads listener and itemId at click time, so changes made after setup still apply.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onIntEvent(itemId, v);
            }
        }
    };

    public SettingItemViewItem(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Also performs the one-time inflation, so it must run before setItemTips. Empty text and
     * non-positive icon ids leave the layout's defaults in place, and packing removes the icon's
     * padding.
     */
    public void setData(String data, int iconId, boolean packing) {
        initViews();
        if (!StringUtils.isEmptySafe(data)) {
            titleView.setText(data);
        }
        if (iconId > 0) {
            iconView.setImageResource(iconId);
        }
        if (packing) {
            iconView.setPadding(0, 0, 0, 0);
        }
    }

    private void initViews() {
        // Returns early once inflated, so repeated setData calls reuse the same views instead of
        // inflating again.
        if (rootView != null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.widget_setting_itemview_item, this, true);
        rowLayout = (RelativeLayout) rootView.findViewById(R.id.widget_item_row);
        iconView = (ImageView) rootView.findViewById(R.id.widget_ico);
        titleView = (TextView) rootView.findViewById(R.id.widget_title);
        tipsView = rootView.findViewById(R.id.widget_msg_tips);
        rowLayout.setOnClickListener(clickListener);
    }

    /**
     * Needs setData to have run first, because tipsView is assigned only during inflation.
     */
    public void setItemTips(boolean b) {
        tipsView.setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
