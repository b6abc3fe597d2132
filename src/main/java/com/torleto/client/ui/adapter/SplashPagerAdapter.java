/*
 * Pages a list of NoticeCounter entries as full-screen images in a ViewPager. instantiateItem
 * builds a layout holding one center-cropped image, adds it to the container and returns that same
 * layout as the page key. That is why isViewFromObject compares by identity and destroyItem can
 * remove the key directly.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.model.notice.NoticeCounter;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;

import java.util.List;

public class SplashPagerAdapter extends PagerAdapter {
    private Context context;
    private List<NoticeCounter> items;

    public SplashPagerAdapter(Context context, List<NoticeCounter> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list yields no pages instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView img = new ImageView(context);
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(img);
        // The image source is the entry's count field, passed with 0 by 0 as the requested size.
        ImageLoaderUtil.loadObjectWithSize(context, img, items.get(position).count, 0, 0);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
