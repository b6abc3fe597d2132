/*
 * Shows a list of TreeNode entries as a grid of icon-and-title cells in a dialog, sized to fit the
 * screen. onCreate builds the MenuAdapter from the items set earlier, wires the cell clicks and
 * calls adjustGridLayout. setItems can swap the items later and refreshes the adapter once it
 * exists. Tapping a cell sends the node's own listener an EventMessage and closes the dialog, and
 * the menu key toggles the dialog through showDialog, with the visible flag tracking whether it is
 * shown.
 */
package com.torleto.client.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.TreeNode;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.AppLogs;

import java.util.List;

public class MenuDialog extends AlertDialog{

    /**
     * Set true after each show attempt and false in hide; showDialog(true) reads it to choose
     * between hiding and showing.
     */
    public Boolean visible;
    LinearLayout container;
    Context context;
    private GridView grid;
    private MenuAdapter adapter;
    private List<TreeNode> items;

    /**
     * Recomputed by adjustGridLayout from the screen width divided by a 75dp cell width.
     */
    int columnCount = 0; // 一行显示的数

    protected MenuDialog() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MenuAdapter(context);
        adapter.setItems(items);
        grid.setAdapter(adapter);
        grid.setVerticalFadingEdgeEnabled(true);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TreeNode item = adapter.getItemAt(position);
                // Nodes without a listener are skipped, but the dialog is cancelled for any tap.
                if (item != null && item.listener != null) {
                    item.listener.onEvent(new EventMessage(position, item));
                }
                cancel();
            }
        });
        setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setCanceledOnTouchOutside(true);
        // Runs here because adjustGridLayout returns early while adapter is still null.
        adjustGridLayout();
    }

    @Override
    public void show() {
        showDialog(false);
    }

    /**
     * show() passes false, so only the menu key path can hide the menu here.
     */
    public void showDialog(Boolean changeable) {
        // changeable为true时，如果菜单可见则切换菜单显示
        if (changeable && visible) {
            hide();
            return;
        }
        // The grid is resized on every show, so item-count changes from setItems are reflected.
        adjustGridLayout();
        // A failure in super.show() is logged, not thrown, and visible is still set true
        // afterwards.
        try {
            super.show();
        } catch (Exception e){ AppLogs.logException(e);}
        visible = true;
    }

    @Override
    public void hide() {
        visible = false;
        super.hide();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showDialog(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 调整Grid的列数
     */
    private void adjustGridLayout() {
        if (adapter == null) return;
            int w = ScreenAdapter.screenWidth;
            int itemWidth = ScreenAdapter.dpToPxInt(75);
            // Integer division: a 1080px screen with a 75dp cell of 225px (at 3x density) gives 4
            // columns.
            columnCount = w / itemWidth;
            int n = adapter.getCount();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grid.getLayoutParams();

            // With at least a row's worth of items the grid spans the full raw screen width; with
            // fewer items it gets exactly n columns, wraps its content and takes one 70dp row.
            if (n >= columnCount) {
                grid.setNumColumns(columnCount);
                // 适应屏幕宽度
                params.width = ScreenAdapter.getRawScreenSize().width;
                double rows = (float) n / columnCount;
                // Adding 0.9 before truncating rounds partial rows up: 7 items over 4 columns
                // gives 1.75, then 2.65, then 2 rows; 9 items gives 2.25, then 3.15, then 3 rows;
                // 8 items gives 2.0, then 2.9, then 2 rows.
                int rowCount = (int) (rows + 0.9);
                // Each row is 70dp tall, with at least one row.
                params.height = (rowCount <= 1 ? 1 : rowCount) * ScreenAdapter.dpToPxInt(70);
            } else {
                grid.setNumColumns(n);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ScreenAdapter.dpToPxInt(70);
            }
            grid.setLayoutParams(params);
    }

    /**
     * 设置菜单显示的项目
     */
    public void setItems(List<TreeNode> items) {
        // The previously held list object is emptied in place before the new one replaces it, and
        // only when the new list is non-null; the adapter holds the same list reference.
        if (items != null && this.items != null) {
            this.items.clear();
        }
        this.items = items;
        // Before onCreate there is no adapter yet; onCreate hands it the stored items then.
        if (adapter != null) {
            adapter.setItems(this.items);
            adapter.refresh();
        }
    }

    // ------------------------------------------------------------

    /**
     * MenuAdapter
     */
    class MenuAdapter extends BaseAdapter {

        protected LayoutInflater inflater;
        private List<TreeNode> items;

        public MenuAdapter(Context c) {
            this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(List<TreeNode> items) {
            // Keeps the caller's list reference as is, so later changes to that list show up after
            // refresh.
            this.items = (List<TreeNode>) items;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public TreeNode getItemAt(int position) {
            if (items == null) {
                return null;
            }
            // position must lie within the list; a null entry comes back as null.
            TreeNode obj = items.get(position);
            return obj != null ? (TreeNode) obj : null;
        }

        @Override
        public long getItemId(int position) {
            TreeNode item = getItemAt(position);
            // Null nodes get id 0.
            return item != null ? item.id : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused; only a missing cell is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_menu_item, parent, false);
            }
            // The node must be non-null here, since its title, flags and visible fields are read
            // directly.
            TreeNode item = getItemAt(position);

            final TextView text = (TextView) convertView.findViewById(R.id.widgetview_system_menu_item_name);
            text.setText(item.title);

            final ImageView icon = (ImageView) convertView.findViewById(R.id.widgetview_system_menu_item_ico);
            setIcon(icon, item);
            // Cells for nodes whose visible is false are still drawn but disabled.
            convertView.setEnabled(item.visible);

            return convertView;
        }

        private void setIcon(ImageView image, TreeNode item) {
            // A positive flags value is used directly as a drawable resource id; otherwise a
            // transparent drawable keeps the icon slot empty.
            if (item.flags > 0) {
                image.setImageResource(item.flags);
            } else {
                image.setImageResource(com.torleto.jtycore.R.drawable.transparent);
            }
        }

    }

}
