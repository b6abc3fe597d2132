/*
 * Lays out one table row of SettingItemViewItem cells, one per TextStyle, and keeps them in an
 * insertion-ordered map keyed by styleId, so callers can fetch a cell or toggle its tip marker by
 * id. Each cell gets the listener current at setItems time, so listener must be set before
 * setItems.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.torleto.client.model.TextStyle;
import com.torleto.platform.events.IntEventCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SettingItemView extends TableLayout {
    public Context context = null;
    LinkedHashMap<Integer, SettingItemViewItem> itemMap = null;
    public IntEventCallback listener = null;

    public SettingItemView(Context context) {
        super(context);
        this.context = context;
        setOrientation(HORIZONTAL);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(HORIZONTAL);
    }

    public void setItems(ArrayList<TextStyle> items) {
        removeAllViews();
        if (items != null) {
            TableRow itemRows = new TableRow(context);
            itemMap = new LinkedHashMap<Integer, SettingItemViewItem>(items.size());
            for (int i = 0; i < items.size(); ++i) {
                TextStyle item = items.get(i);
                SettingItemViewItem itemView = new SettingItemViewItem(context);
                itemView.itemId = item.styleId;
                itemView.listener = listener;
                // The style's gravity goes into setData's icon-id parameter and bold goes into its
                // padding flag.
                itemView.setData(item.text, item.gravity, item.bold);
                // Duplicate styleIds leave both cells in the row, but only the later one stays
                // reachable through the map.
                itemMap.put(itemView.itemId, itemView);
                itemRows.addView(itemView);
            }
            addView(itemRows);
        }
    }

    /**
     * Returns null before setItems and for an unknown id.
     */
    public View getItemView(int type) {
        View v = null;
        if (itemMap != null && itemMap.size() > 0) {
            if (itemMap.containsKey(type)) {
                v = itemMap.get(type);
            }
        }
        return v;
    }

    public void setItemTips2(int type, boolean b) {
        if (itemMap != null && itemMap.size() > 0) {
            if (itemMap.containsKey(type)) {
                itemMap.get(type).setItemTips(b);
            }
        }
    }
}
