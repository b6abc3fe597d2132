/*
 * Supplies the cells of one menu page. Cell positions are offset by firstIndex into the
 * IcoMenuLayout's item list, and the nodes are read from the layout each time instead of being
 * stored here. Each cell shows the node's icon and title from an inflated item layout.
 */
package com.torleto.client.widget.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.TreeNode;

public class MenuItemAdapter extends BaseAdapter {
    IcoMenuLayout menuLayout = null;
    private int firstIndex;

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    public MenuItemAdapter(IcoMenuLayout menuLayout, int firstIndex) {
        this.menuLayout = menuLayout;
        this.firstIndex = firstIndex;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public int getCount() {
        // Takes the smaller of the items left from firstIndex onward and perPage + 1. For example,
        // 11 items and firstIndex 8 give min(3, 9) = 3.
        return Math.min(this.menuLayout.getCount() - this.firstIndex, IcoMenuLayout.getDefaultPerPage() + 1);
    }

    public TreeNode getMenuItem(int position) {
        int itemIndex = this.firstIndex + position;

        TreeNode item = this.menuLayout.getItemAt(itemIndex);

        return item;
    }

    public long getItemId(int index) {
        // The id is the node's index in the whole list, not its position on the page.
        return this.firstIndex + index;
    }

    /**
     * Inflates a fresh view on every call, and convertView is not reused. Inflating with a null
     * parent means the view carries no layout params from the grid yet.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)this.menuLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View menuItemView = layoutInflater.inflate(R.layout.widget_ico_menu_item, null, false);

        TextView widgetviewSystemMenuItemName = (TextView)menuItemView.findViewById(R.id.widgetview_system_menu_item_name);
        ImageView widgetviewSystemMenuItemIco = (ImageView)menuItemView.findViewById(R.id.widgetview_system_menu_item_ico);
        ImageView widgetviewSystemMenuItemNew = (ImageView)menuItemView.findViewById(R.id.widgetview_system_menu_item_new);

        TreeNode item = this.getMenuItem(position);

        // If there is no node, the cell is left as inflated. Otherwise the node's flags value is
        // used as the icon's drawable resource id.
        if (item != null) {
            widgetviewSystemMenuItemIco.setImageResource(item.flags);
            widgetviewSystemMenuItemName.setText(item.title);
        }

        return menuItemView;
    }

}
