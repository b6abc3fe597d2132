/*
 * Shows a popup menu with an arrow frame, listing DialogButton entries in a ListView and
 * optionally positioned next to an anchor view. Callers set the items, optionally a Callback, then
 * call show() or showAnchored(); the latter measures the content and places the window at absolute
 * left/top coordinates derived from the anchor's screen rectangle. Row taps report DialogPick.ok
 * and cancellations report DialogPick.cancel, both through the same Callback. The item list is
 * held by reference and handed to the adapter, so changes to it show on the next refresh.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.raldedor.packet.R;
import com.torleto.client.model.DialogButton;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.ui.adapter.dialog.DialogListAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.RectangleArrowViewGroup;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class DriftDialog extends BaseDialog {
    /**
     * On ok, buttonIndex is the button's code and extra is the button itself; on cancel,
     * buttonIndex is -1 and extra is null.
     */
    public interface Callback {
        void onPick(DialogPick requestResult, int buttonIndex, DriftDialog dialog, Object extra);
    }

    ListView listView = null;
    LinearLayout containerLayout = null;
    RectangleArrowViewGroup arrowGroup;
    DialogListAdapter adapter = null;
    ArrayList<DialogButton> items = null;
    View anchorView = null;
    private Callback callback = null;
    /**
     * Zero means not yet measured; the first layoutAtAnchor stores the measured width and every
     * later call reuses it.
     */
    private int popupWidth = 0;
    /**
     * Held in dp and converted to pixels whenever it is applied to the arrow frame.
     */
    private int minWidth = 100;
    private boolean offsetAbove = false;

    public DriftDialog(Context context) {
        super(context, R.style.dialogs_base_transparent);
        if (containerLayout == null && context != null) 
        {
            containerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialogs_drift, null);
            this.listView = (ListView) containerLayout.findViewById(R.id.widgetwview_dialog_drift_list_menu);
            this.listView.setCacheColorHint(0);
            this.arrowGroup = (RectangleArrowViewGroup) this.containerLayout.findViewById(R.id.widgetwview_dialog_drift_switch_layout);
            this.arrowGroup.setBackgroundColor(UiUtils.getColor(R.color.dialog_bg));
            this.arrowGroup.setBroderColor(UiUtils.getColor(R.color.userinfo_item_line));
            // Applies the default 100 dp minimum width to the arrow frame.
            setMinimumWidth(this.minWidth);
        }
        setCanceledOnTouchOutside(true);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(this.containerLayout);
    }

    public void setMinWidthDp(int width) {
        this.minWidth = width;
        setMinimumWidth(minWidth);
    }
    
    /**
     * Measures the pixel width of i + 2 characters at text size 15, leaving two characters of
     * room, and passes that number on as the minimum width.
     */
    public void setTextWidth(int i) {
        TextPaint paint   =   new   TextPaint();
        paint.setTextSize(15);
        int width = ScreenAdapter.textWidthPx(i + 2, paint);
        this.setMinWidthDp(width);
    }
    public void setOffsetAbove(boolean offset) {
        offsetAbove = offset;
    }
    public void setMinimumWidth(int width) {
        arrowGroup.setMinimumWidth(ScreenAdapter.dpToPxInt(width));
    }

    /**
     * Listeners are bound only when a context exists. They read the callback field when an event
     * fires, so a later replacement takes effect; passing null binds nothing new.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (this.context != null) {
            this.bindListeners();
        }
    }   

    void bindListeners() {
        if (this.callback == null) {
            return;
        }
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                try {
                    // An out-of-range index throws here; the exception is logged and the dialog
                    // still cancels below.
                    DialogButton btn = items.get(which);
                    // Hidden or disabled rows return before cancel, so tapping them leaves the
                    // menu open and reports nothing.
                    if (!btn.visible) {
                        return;
                    }
                    if (btn != null && !btn.enabled) {
                        return;
                    }
                    if (callback != null) {
                        callback.onPick(DialogPick.ok, btn.code, DriftDialog.this, btn);
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
                DriftDialog.this.cancel();
            }
        });
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onPick(DialogPick.cancel, -1, DriftDialog.this, null);
                }
            }
        });
    }

    /**
     * The adapter is created once and later only given the current list. The arrow frame's width
     * is then set to minWidth in pixels on each refresh.
     */
    void refreshAdapter() {
        if (this.adapter == null) {
            this.adapter = new DialogListAdapter(this.context, this.items);
            this.adapter.setTextColorRes(UiUtils.getColor(R.color.white));
            this.adapter.setItemBackground(R.drawable.widgetwview_dialog_drift_item_bg);
            this.listView.setAdapter(this.adapter);
        } else {
            adapter.setItems(this.items);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.arrowGroup.getLayoutParams();
        layoutParams.width = ScreenAdapter.dpToPxInt(this.minWidth);
    }

    public void show() {
        this.refreshAdapter();
        super.show();
    }

    /**
     * Order matters: the adapter must exist so getListHeight can count rows, and the anchor must
     * be stored before layoutAtAnchor reads it.
     */
    public void showAnchored(View anchor) {
        this.refreshAdapter();
        this.anchorView = anchor;
        this.layoutAtAnchor();
        super.show();
    }

    /**
     * Estimates the list height as 36 dp per row; zero before any adapter exists.
     */
    int getListHeight() {
        if(adapter != null)
            return (adapter.getCount()*ScreenAdapter.dpToPxInt(36));
        return 0;        
    } 
    void layoutAtAnchor() {

        int[] location = new int[2];
        this.anchorView.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + this.anchorView.getWidth(), location[1] + this.anchorView.getHeight());

        // The measured height is the base content height; the estimated list height is added to it
        // below.
        this.containerLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int contentHeight = this.containerLayout.getMeasuredHeight();

        if (this.popupWidth == 0) {
            this.popupWidth = this.containerLayout.getMeasuredWidth();
        }
        int offset = ScreenAdapter.dpToPxInt(10);
        int x;
        int arrowOffset;
        // If the popup plus a 10 dp margin would pass the right edge, its right side is pinned one
        // margin from the edge, clamped at 0. Example: screen 1080, popup 400, margin 30, anchor
        // left 800: 1230 > 1080, so x = 650 and arrowOffset = 1080 - 800 - 60 = 220.
        if (anchorRect.left + this.popupWidth + offset > ScreenAdapter.screenWidth) {
            x = ScreenAdapter.screenWidth - this.popupWidth - offset;
            if (x < 0) {
                x = 0;
            }
            arrowOffset = ScreenAdapter.screenWidth - anchorRect.left - offset - offset;
        } else {
            // An anchor wider than the popup centres the popup over it; otherwise the popup starts
            // one margin left of the anchor.
            if (this.anchorView.getWidth() > this.popupWidth) {
                x = anchorRect.centerX() - this.popupWidth / 2;
                arrowOffset = anchorRect.left - x - offset;
            } else {
                x = anchorRect.left - offset;
                arrowOffset = this.popupWidth - anchorRect.width() + offset / 2;
            }
        }

        this.arrowGroup.setArrowOffset(arrowOffset);
        int showBelow = 0;
        
        // The status bar height is subtracted from the anchor's screen bottom to get the window's
        // y.
        showBelow = anchorRect.bottom - StatusBarUtils.getStatusBarHeight(context);
        int listHeight = getListHeight();
        if(listHeight > 0)
            contentHeight += listHeight;
        // 下方空间不足时改为显示在锚点上方
        if (showBelow + contentHeight >= ScreenAdapter.screenHeight) {
            // The popup moves so its bottom meets the anchor's top, and the arrow is set to point
            // down.
            showBelow = anchorRect.top - contentHeight;
            this.arrowGroup.setIsUp(false);
        }       
        // This lifts the popup by a third of the anchor's height, whether it sits below or above.
        if (offsetAbove) {
            showBelow -= this.anchorView.getHeight()/3;
        }
        WindowManager.LayoutParams windowParam = this.window.getAttributes();
        windowParam.alpha = 1.0f;
        // With LEFT|TOP gravity, x and y act as absolute offsets from the top-left corner.
        windowParam.gravity = Gravity.LEFT | Gravity.TOP;
        windowParam.x = x;
        windowParam.y = showBelow;
        windowParam.width = this.popupWidth;
        windowParam.height = contentHeight;
        this.setWindowParams(windowParam);
    }

    public void setItems(ArrayList<DialogButton> items) {
        setItemsWithTip(items, false);
    }

    /**
     * The previous list is cleared when a different list is passed, which empties the caller's old
     * list too. With onBottom, a cancel button is appended to the passed list itself, so passing
     * the same list twice adds it twice, and a null list throws.
     */
    public void setItemsWithTip(ArrayList<DialogButton> items, boolean onBottom) {
        if (this.items != null && this.items != items) {
            this.items.clear();
        }
        this.items = null;
        this.items = items;
        if (onBottom) {
            this.items.add(DialogButton.cancel());
            this.setCanceledOnTouchOutside(true);
            
        }
    }

    /**
     * Routes through dismissWith(false), so a plain cancel never runs the onDimissed hook.
     */
    public void cancel() {
        this.dismissWith(false);
    }

    public void dismissWith(boolean realDismiss) {
        if (realDismiss) {
            this.onDimissed();            
        }
        super.cancel();
    }

    // dismissWith(true) 时调用
    public void onDimissed() {
    }

}
