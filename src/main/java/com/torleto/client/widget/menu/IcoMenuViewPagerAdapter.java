/*
 * Builds the pages of an IcoMenuLayout, one 4-column grid per page. Each grid gets a
 * MenuItemAdapter that starts at that page's first item. A tap on a grid cell is turned back into
 * an index in the layout's item list, and the node's id is passed to the layout's select listener.
 * The page count is read from the layout on every call, so it always follows the current items.
 */
package com.torleto.client.widget.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.model.TreeNode;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;

public class IcoMenuViewPagerAdapter extends PagerAdapter {

    IcoMenuLayout menuLayout = null;

    public IcoMenuViewPagerAdapter(IcoMenuLayout menuLayout) {
        this.menuLayout = menuLayout;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return this.menuLayout.getPaperCount();
    }

    /**
     * The grid is tagged with its page position, which itemClickListener reads back. Its adapter
     * starts at position times 8, so page 2 starts at item 16.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        // 1. 创建根布局
        // 1.1 获取上下文环境
        Context context = container.getContext();

        // 1.2 创建
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        GridView gridView = new GridView(context);
        RelativeLayout.LayoutParams gridViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gridViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        gridView.setLayoutParams(gridViewLayoutParams);
        gridView.setGravity(Gravity.CENTER);
        gridView.setTag(position);
        gridView.setOnItemClickListener(this.itemClickListener);
        gridView.setSelector(R.drawable.transparent);
        gridView.setVerticalSpacing(ScreenAdapter.dpToPxInt(8));
        gridView.setHorizontalSpacing(ScreenAdapter.dpToPxInt(8));

        gridView.setAdapter(new MenuItemAdapter(menuLayout, position * IcoMenuLayout.getDefaultPerPage()));
        gridView.setNumColumns(IcoMenuLayout.getDefaultFaceColums());

        relativeLayout.addView(gridView);

        // The page must be added to the container and the same view returned, because
        // isViewFromObject compares identity and destroyItem removes the returned object as a
        // view.
        container.addView(relativeLayout);
        return relativeLayout;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Unboxes the page tag set in instantiateItem.
            int pageIndex = (int)adapterView.getTag();

            // Turns a cell position into a list index: cell 3 on page 1 is 3 + 1 * 8 = 11.
            int itemIndex = i + pageIndex * IcoMenuLayout.getDefaultPerPage();

            TreeNode item = IcoMenuViewPagerAdapter.this.menuLayout.getItemAt(itemIndex);

            // A tap beyond the last item finds no node and is ignored. The listener receives the
            // node id, the layout and a null user object.
            if (item != null) {
                if(menuLayout.getSelectListener() != null)
                    menuLayout.getSelectListener().onSelect(item.id, IcoMenuViewPagerAdapter.this.menuLayout, null);
            }
        }
    };
}
