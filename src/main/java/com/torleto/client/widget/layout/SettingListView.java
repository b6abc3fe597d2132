/*
 * Builds a vertical list of setting rows: setItems turns each TextStyle into a
 * SettingListViewItem, copies this view's list-wide options into it, binds its text and icon, and
 * adds it as a child. Each row is also kept in a map keyed by its style id, and the setItem*
 * methods use that map to change one row's new-tip flag, secondary text or text color without
 * rebuilding the list. The public option fields are read only inside setItems, so changing them
 * takes effect on the next setItems call.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.torleto.client.model.TextStyle;
import com.torleto.platform.events.IntEventCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SettingListView extends TableLayout {

    /**
     * Handed to every row built by setItems; a row reports its item id and the clicked view
     * through it.
     */
    public IntEventCallback itemListener = null;
    public boolean lastLineHidden = true;

    public boolean showArrow = true;
    public int paddingLeft = 10, paddingRight = 10, dividerPaddingLeft = 0, dividerPaddingRight = 0;
    /**
     * Row lookup by item id, null until the first setItems call with a non-null list, in the same
     * order as the list.
     */
    LinkedHashMap<Integer, SettingListViewItem> items = null;

    public Context context = null;


    public SettingListView( Context ctx ) {
        super(ctx);
        this.context = ctx;
        this.setOrientation(LinearLayout.VERTICAL);

    }

    public SettingListView( Context ctx, AttributeSet attrs ) {
        super(ctx, attrs);
        this.context = ctx;
        this.setOrientation(LinearLayout.VERTICAL);

    }

    public void setDividerPadding( int left, int right ) {
        this.dividerPaddingLeft  = left;
        this.dividerPaddingRight = right;
    }

    /**
     * Does nothing before setItems has built rows or when no row has this id, and swallows any
     * exception from the row; the two setters below follow the same rule.
     */
    public void setItemNewTipVisible( int itemId, Boolean newTipVisible ) {
        if ( this.items != null )
            try {
                if ( this.items.containsKey(itemId) )
                    this.items.get(itemId).setNewTipVisible(newTipVisible);
            } catch ( Exception ignored ) {
            }
    }

    public void setItemContext( int itemId, String context ) {
        if ( this.items != null )
            try {
                if ( this.items.containsKey(itemId) )
                    this.items.get(itemId).setContext(context);
            } catch ( Exception ignored ) {
            }
    }

    public void setItemContextColor( int itemId, int color ) {
        if ( this.items != null )
            try {
                if ( this.items.containsKey(itemId) )
                    this.items.get(itemId).setContextColor(color);
            } catch ( Exception ignored ) {
            }
    }


    /**
     * A null list only removes the old views and leaves the previous id map in place, so setItem*
     * calls still reach those detached rows.
     */
    public void setItems( ArrayList<TextStyle> models, int listModel ) {
        removeAllViews();
        if ( models != null ) {
            // If two models share a styleId, both rows are shown but the map keeps only the later
            // one, so setItem* calls reach only that row.
            this.items = new LinkedHashMap<>(models.size());
            for ( int i = 0; i < models.size(); i++ ) {
                TextStyle model = models.get(i);
                SettingListViewItem item = new SettingListViewItem(context);
                // The attached view and the model must be set before bindData, which inflates the
                // row, places the attached view and sets the arrow from the model.
                item.setAttchView(model.view);
                item.setModel(model.level);
                item.hideBottomLine = lastLineHidden;
                // With the list-level flag on, a row shows its arrow only when its model is
                // enabled; with it off, no row shows one.
                if ( showArrow )
                    item.showArrow = model.enabled;
                else
                    item.showArrow = false;
                // Paddings must be set before bindData because the row applies them only once,
                // when it inflates.
                item.setHorizontalPadding(paddingLeft, paddingRight);
                item.setDividerPadding(dividerPaddingLeft, dividerPaddingRight);
                item.itemId      = model.styleId;
                item.titleColor  = model.normalColor;
                item.contentColor = model.pressedColor;
                item.rightColor = model.disabledColor;
                item.listener    = itemListener;
                // A one-item list marks that row both first and last, which selects the fully
                // rounded background.
                item.isFirst     = i == 0;
                item.isLast      = (i == (models.size() - 1));
                // Mode 1 passes gravity as the icon argument and mode 2 passes label; any other
                // value skips bindData, so the row stays uninflated and empty, and the two text
                // setters below do nothing.
                switch ( listModel ) {
                    case 1:
                        item.bindData(model.text, model.gravity, model.selected);
                        break;
                    case 2:
                        item.bindData(model.text, model.label, model.selected);
                        break;
                }
                item.setRightContext(model.description);
                item.setContext(model.hint);

                this.items.put(item.itemId, item);
                this.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }
}
