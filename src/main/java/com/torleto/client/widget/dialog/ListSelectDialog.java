/*
 * Shows a centred list of DialogButton entries and reports picks to an OnOperateListener. The
 * constructor inflates the layout and sets a default title. setItems or setItemsWithOption hand
 * the list to one DialogListAdapter, and setOperateListener attaches the item and operate-row
 * click handlers only once a listener is set. An item click skips hidden or disabled entries or
 * may activate an anchored menu view instead. Otherwise it clears a pending new-tip flag, calls
 * the listener and closes the dialog when dismissOnSelect is set. Anchored menu views are released
 * on cancel or dismiss while menuViewsActive is true.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.DialogButton;
import com.torleto.client.tools.appNewTip.AppNewTipStore;
import com.torleto.client.tools.appNewTip.AppNewTipType;
import com.torleto.client.ui.adapter.dialog.DialogListAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.widget.DialogMenuViewBase;

import java.util.ArrayList;

/**
 * List Select Dialog
 */
public class ListSelectDialog
        extends BaseDialog {
    private LinearLayout rootLayout;
    private ListView listView;
    private TextView titleView;
    private LinearLayout operateLayout;
    ImageView operateIcon;
    private TextView infoView;
    boolean singleSelect = false;
    DialogListAdapter adapter = null;
    ArrayList<DialogButton> items = null;
    /**
     * The item shown in the operate row; while it is null the row stays hidden.
     */
    DialogButton selectedItem = null;
    /**
     * When true, an item or operate-row pick closes the dialog after the listener runs.
     */
    public boolean dismissOnSelect = true;
    boolean initialized = false;
    private OnOperateListener listener = null;
    public boolean menuViewsActive = false;

    // Construction
    public ListSelectDialog(Context hostContext) {
        // context here is the field inherited from BaseDialog.
        super(hostContext, R.style.dialogs_base);
        if (context != null) {
            rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialogs_list_select, null);

            this.listView = (ListView) rootLayout.findViewById(R.id.dialog_list_select_list);
            // A fully transparent cache colour hint for the list.
            this.listView.setCacheColorHint(0x00000000);
            this.titleView = (TextView) rootLayout.findViewById(R.id.dialog_list_select_title);
            this.operateIcon = (ImageView) rootLayout.findViewById(R.id.dialog_list_select_operate_ico);
            this.operateLayout = (LinearLayout) rootLayout.findViewById(R.id.dialog_list_select_operate);
            this.operateLayout.setVisibility(View.GONE);

            this.titleView.setText(com.torleto.jtycore.R.string.dial_menu_list_title);

            this.infoView = (TextView) rootLayout.findViewById(R.id.dialog_list_select_info);

        }

        // Runs even when no layout was inflated.
        this.centerWindow();

    }

    private boolean isListReady() {
        // The operate row is refreshed only when the initialized flag is set and a layout exists.
        return initialized && rootLayout != null;
    }

    public interface OnOperateListener {
        /**
         * In the shown calls, sender is the picked DialogButton and data is null.
         */
        public void onOperate(int operateCode, ListSelectDialog dialog, Object sender, Object data);
    }

    public void setOperateListener(OnOperateListener l) {
        this.listener = l;
        // Click handlers are bound only when a context exists, and bindListeners does nothing for
        // a null listener.
        if (context != null)
            bindListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which follows.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(rootLayout, new ViewGroup.LayoutParams(this.computeWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    int computeWidth() {
        // Width in pixels: 480 for screens at least 800 wide, 320 for 480 to 799, and otherwise
        // the screen width less 40 dp. For example, a 720-pixel screen gives 320 and a 400-pixel
        // screen gives 400 minus the 40 dp.
        return ScreenAdapter.screenWidth < 800 ? (ScreenAdapter.screenWidth >= 480 ? 320
                : ScreenAdapter.screenWidth - ScreenAdapter.dpToPxInt(40)) : 480;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (this.rootLayout != null)
            if (title != null)
                this.titleView.setText(title.toString());
            else
                this.titleView.setText("");
    }

    @Override
    public void setTitle(int titleId) {
        if (this.rootLayout != null)
            this.titleView.setText(UiUtils.getString(titleId));
    }

    public void setItems(ArrayList<DialogButton> items) {
        this.setItemsWithOption(items, false);
    }

    public void setItemsWithOption(ArrayList<DialogButton> items, boolean addCancelItem) {
        // A different earlier list is cleared in place, which also empties the caller's old list
        // object.
        if (this.items != null && this.items != items)
            this.items.clear();
        this.items = null;
        this.items = items;
        if (addCancelItem) {
            // The cancel entry is appended to the caller's list, so each call with true adds one
            // more, and outside taps can then close the dialog.
            this.items.add(DialogButton.cancel());
            this.setCanceledOnTouchOutside(true);
        }
        if (adapter == null) {
            this.adapter = new DialogListAdapter(context, items);
            adapter.setTextColorRes(R.color.DCAppBlackColor);
            adapter.setItemBackground(R.drawable.listview_white_item_bg);
            listView.setAdapter(adapter);
        } else {
            this.adapter.setItems(items);
        }
        // The single-select flag is passed to setAllChecked on every call, whether the adapter is
        // new or refreshed.
        this.adapter.setAllChecked(singleSelect);
    }

    private void updateOperateButton() {
        if (isListReady()) {
            if (selectedItem == null)
                operateLayout.setVisibility(View.GONE);
            else {
                operateLayout.setVisibility(View.VISIBLE);
                // The selected item's priority value is used as the operate icon's drawable
                // resource id.
                operateIcon.setImageResource(selectedItem.priority);
            }
        }
    }

    @Override
    public Context getHostContext() {
        return context;
    }

    void bindListeners() {
        if (listener == null)
            return;

        operateLayout.setOnClickListener(operateClickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes items, which must match what the adapter shows.
                    DialogButton item = ListSelectDialog.this.items.get(position);
                    if (!item.visible)
                        return;
                    // An anchored menu entry is activated instead of being reported, and the
                    // dialog stays open.
                    if (item.dismissOnClick && item.anchorView != null
                            && item.anchorView instanceof DialogMenuViewBase) {
                        ((DialogMenuViewBase) item.anchorView).activate();
                        return;
                    }
                    // A pending new-tip flag is cleared both in AppNewTipStore and on the item, so
                    // it is handled once.
                    if (item.tipType != AppNewTipType.NONE && AppNewTipStore.getTip(item.tipType)) {
                        AppNewTipStore.setTip(item.tipType, false);
                        item.tipType = AppNewTipType.NONE;
                    }
                    // Hidden and disabled entries return inside the try block, so the dialog does
                    // not close for them.
                    if (item != null && !item.enabled)
                        return;
                    if (listener != null)
                        listener.onOperate(item.code, ListSelectDialog.this, item, null);
                } catch (Exception e) {
                    AppLogs.logException(e);
                }

                // Reached after a normal pick or after a logged exception.
                if (dismissOnSelect)
                    ListSelectDialog.this.cancel();
            }
        });
    }

    View.OnClickListener operateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int resId = v.getId();
            if (resId == R.id.dialog_list_select_operate) {

                try {
                    // A disabled selection returns before the listener runs and leaves the dialog
                    // open; exceptions are logged, and the dialog still closes when
                    // dismissOnSelect is set.
                    if (selectedItem != null && !selectedItem.enabled)
                        return;
                    if (listener != null)
                        listener.onOperate(selectedItem.code, ListSelectDialog.this, selectedItem, null);
                } catch (Exception e) {
                    AppLogs.logException(e);
                }

                if (dismissOnSelect)
                    ListSelectDialog.this.cancel();
            }
        }
    };

    public void centerWindow() {
        WindowManager.LayoutParams param = this.window.getAttributes();
        param.alpha = 1.0f;
        param.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        // The window is kept fully opaque and centred both ways.
        this.setWindowParams(param);
    }

    @Override
    public void show() {
        // The operate row is refreshed before showing, and an exception from showing is logged
        // instead of thrown.
        this.updateOperateButton();
        try {
            super.show();
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    void releaseMenuViews() {
        // Releases the anchor views that match the same rule used for activation. The flag is
        // reset even if a release throws.
        if (this.menuViewsActive) {
            try {
                for (DialogButton item : this.items)
                    if (item.dismissOnClick && item.anchorView != null && item.anchorView instanceof DialogMenuViewBase)
                        ((DialogMenuViewBase) item.anchorView).release();
            } catch (Exception e) {
                AppLogs.logException(e);
            }
            this.menuViewsActive = false;
        }
    }

    @Override
    public void cancel() {
        // Both close paths release menu views before closing.
        this.releaseMenuViews();
        super.cancel();
    }

    @Override
    public void dismiss() {
        this.releaseMenuViews();
        super.dismiss();
    }

}
