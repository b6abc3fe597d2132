/*
 * Shows a grid of share targets from ShareHelper.getShareTargets, anchored to the bottom and
 * animated in. Tapping a cell looks up its ShareResult through the adapter and, when one is found,
 * calls ShareHelper.shareByType with the host context, the item's type and the ShareConfig stored
 * by setShareCallback, then cancels the dialog. cancel goes through dismissDialog(false), so
 * onShareDone runs only when dismissDialog(true) is called directly.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.client.model.Share.ShareResult;
import com.torleto.client.tools.ShareHelper;
import com.torleto.client.uiBase.ScreenAdapter;

import java.util.ArrayList;

public class ShareBoardDialog extends BaseDialog {

    private GridView gridView;

    private ShareBoardAdapter adapter;
    private LinearLayout contentView = null;
    private ShareConfig shareCallback;

    public ShareBoardDialog(Context context) {
        super(context);
        // hostContext must be set before initViews, which inflates the layout with it and passes
        // it to the adapter.
        this.hostContext = context;
        this.initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(this.contentView);
    }

    /**
     * A null callback is ignored, and the earlier config is kept.
     */
    public void setShareCallback(ShareConfig callback) {
        if (callback != null) {
            this.shareCallback = callback;
        }
    }

    private void initViews() {
        if (this.contentView == null && this.hostContext != null) {
            this.contentView = (LinearLayout) LayoutInflater.from(this.hostContext).inflate(R.layout.widget_share_board, null);
        }

        this.gridView = this.contentView.findViewById(R.id.widget_share_board_list);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.gridView.getLayoutParams();
        // The grid is stretched to the full screen width.
        params.width = ScreenAdapter.screenWidth;
        this.gridView.setLayoutParams(params);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                ShareResult si = adapter.getShareItem(position);
                if (si != null) {
                    ShareHelper.shareByType(ShareBoardDialog.this.hostContext, si.type, ShareBoardDialog.this.shareCallback);
                }
                // The dialog closes after any tap, including a tap on a position with no item.
                ShareBoardDialog.this.cancel();
            }

        });
        this.adapter = new ShareBoardAdapter(this.hostContext, ShareHelper.getShareTargets());
        this.gridView.setAdapter(this.adapter);
    }

    @Override
    public void show() {
        this.updateWindow();
        // Window placement and the bottom animation are applied on every show, before the base
        // show.
        window.setWindowAnimations(R.style.bottomDialogAnimation);
        super.show();
    }

    void updateWindow() {
        WindowManager.LayoutParams lp = this.window.getAttributes();
        lp.alpha = 1;
        lp.x = 0;
        // Bottom-left gravity with an x offset of 0 anchors the window to the left end of the
        // bottom edge.
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        this.setWindowParams(lp);
    }

    @Override
    public void cancel() {
        this.dismissDialog(false);
    }

    public void dismissDialog(boolean share) {
        if (share) {

            this.onShareDone();
        }
        super.cancel();
    }


    public void onShareDone() {

    }


    /**********************************************************
     * 分享列表接口适配器
     ***********************************************************/
    static class ShareBoardAdapter extends BaseAdapter {
        ArrayList<ShareResult> items = null;
        private LayoutInflater inflater;

        @Override
        public Object getItem(int position) {
            return this.getShareItem(position);
        }

        public ShareBoardAdapter(Context context,
                                 ArrayList<ShareResult> list) {
            super();
            this.items = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if (this.items == null) {
                return 0;
            }
            return this.items.size();
        }

        public ShareResult getShareItem(int index) {
            // Negative or out-of-range indexes return null instead of throwing.
            if (this.items == null || index < 0 || this.items.size() <= index) {
                return null;
            }
            ShareResult result = this.items.get(index);
            return result;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not distinguished; every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ShareResult si = this.getShareItem(position);
            if (si == null) {
                return null;
            }
            // A new item view is inflated on every call, and convertView is not reused.
            convertView = this.inflater.inflate(R.layout.adapter_share_board_item, null);
            LinearLayout linearLayout = convertView.findViewById(R.id.widget_grid_item_layout);
            TextView text = convertView.findViewById(R.id.widget_grid_item_text);
            ImageView img = convertView.findViewById(R.id.widget_grid_item_img);

            // The position is stored as the item layout's tag; code is used as a drawable resource
            // id for the image, and message as the label.
            linearLayout.setTag(position);
            text.setText(si.message);
            img.setBackgroundResource(si.code);
            return convertView;

        }
    }

    private Context hostContext;
}
