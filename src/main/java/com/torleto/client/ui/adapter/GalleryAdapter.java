/*
 * A pager of plain ImageViews, one for each URL string. Each view is centred, fills the width and
 * wraps its height. The view is added to the container and returned as its own key, which
 * isViewFromObject checks by identity.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.torleto.platform.PlatformContext;

import java.util.List;

public class GalleryAdapter extends PagerAdapter {
    private Context context;
    /**
     * The list is held by reference, not copied. A null list gives no pages.
     */
    private List<String> imageUrls;

    public GalleryAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls == null ? 0 : imageUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        container.addView(imageView);

        String imageUrl = (String) imageUrls.get(position);
        // Double quote characters are stripped from the URL before loading. Glide is given the
        // application context, so loads are not tied to the lifecycle of the adapter's own
        // context.
        Glide.with(PlatformContext.getApplication()).load(imageUrl.replace("\"", "")).into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
