/*
 * Shows UserListFragment pages in a ViewPager by adding each page's container view directly to the
 * pager. The container view also serves as the page key: instantiateItem adds and returns it,
 * isViewFromObject matches it by identity, and destroyItem removes it. setPages replaces the list
 * and notifies the pager.
 */
package com.torleto.client.ui.adapter.social;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.ui.audio.userlist.UserListFragment;

import java.util.List;

public class HomeChildrenViewAdapter extends PagerAdapter {

    private Context context;
    private List<UserListFragment> pages;

    public HomeChildrenViewAdapter(Context context) {
        this.context = context;
    }

    public void setPages(List<UserListFragment> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before setPages is called the pager sees zero pages, so instantiateItem is not reached.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getContainer is called twice here; both calls must return the same view for
        // isViewFromObject to match the page.
        container.addView(pages.get(position).getContainer());
        return pages.get(position).getContainer();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getSourceKey();
    }


    public boolean isPageLoaded(int pos) {
        // Reports the page's isCompact result for the given position.
        return pages.get(pos).isCompact();
    }


}
