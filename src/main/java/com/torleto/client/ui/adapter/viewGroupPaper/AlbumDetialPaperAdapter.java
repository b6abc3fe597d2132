/*
 * Serves as a ViewPager adapter whose pages are the container views of TopicListPage objects, one
 * page per list entry, with each tab titled by that page's listParams.name; the view itself
 * doubles as the page key, so adding, matching and removing a page all work on the same View.
 */
package com.torleto.client.ui.adapter.viewGroupPaper;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.ui.topic.TopicListPage;

import java.util.List;

/**
 * 封面详情页
 */
public class AlbumDetialPaperAdapter extends PagerAdapter {

    private List<TopicListPage> pages;

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position).getContainer());
        return pages.get(position).getContainer();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).listParams.name;
    }
}
