/*
 * Pages a set of prebuilt GridViews through a ViewPager: setGridViews installs the list and
 * refreshes the pager, each page is the GridView itself, and its title comes from a tag stored on
 * that view.
 */
package com.torleto.client.ui.adapter.viewGroupPaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.raldedor.packet.R;

import java.util.List;

/**
 * 打赏弹层的礼物分页的适配器
 */
public class DialogGiftPaperAdapter extends PagerAdapter {

    private Context context;
    private List<GridView> gridViews;

    public DialogGiftPaperAdapter(Context context) {
        this.context = context;
    }

    public void setGridViews(List<GridView> gridViews) {
        this.gridViews = gridViews;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, before setGridViews is called, yields zero pages.
        return gridViews == null ? 0 : gridViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(gridViews.get(position));
        return gridViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Each GridView must carry a tag under R.id.tag_data_value before titles are requested; a
        // missing tag makes toString throw a NullPointerException.
        return gridViews.get(position).getTag(R.id.tag_data_value).toString();
    }
}
