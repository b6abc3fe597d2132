/*
 * Supplies a ViewPager with one page per TopicListPage: setItems installs the list and refreshes
 * the pager, each page shows that entry's container view, and its tab title is the entry's
 * listParams.name.
 */
package com.torleto.client.ui.adapter.viewGroupPaper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.ui.topic.TopicListPage;

import java.util.List;

/**
 * 圈子详情“话题”分页的viewpager的适配器
 */
public class CoterieTopicListAdapter extends PagerAdapter {

    private Context context;
    private List<TopicListPage> items;

    public CoterieTopicListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<TopicListPage> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returning the same View that was added makes it the page key, which isViewFromObject
        // compares by identity and destroyItem casts back to View; this relies on getContainer
        // returning the same instance on both calls.
        container.addView(items.get(position).getContainer());
        return items.get(position).getContainer();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return  items.get(position).listParams.name;
    }
}
