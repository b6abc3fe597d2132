/*
 * A looping image pager. For a non-empty list it reports Integer.MAX_VALUE pages and maps each
 * page position onto the list modulo its size, so swiping never reaches an end. Each page is a
 * LinearLayout holding a full-size ImageView, loaded through ImageLoaderUtil from the Label's
 * getText().
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.model.Label;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;

import java.util.ArrayList;

public class AdGalleryViewAdpager extends PagerAdapter {

    private Context context;
    private ArrayList<Label> images;

    public AdGalleryViewAdpager(Context context) {
        this.context = context;
    }

    public void setImages(ArrayList<Label> images) {
        // Clearing is skipped when the same list is passed back in, because clearing it would
        // empty the new data as well.
        if (this.images != null && this.images != images) {
            synchronized (this.images) {
                this.images.clear();
                this.images = images;
            }
        } else {
            this.images = images;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty or null list gives 0 pages, so instantiateItem is never asked to divide by a
        // zero size.
        return images != null && images.size() > 0 ? Integer.MAX_VALUE : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // With 3 images, position 7 gives 7 % 3 = 1, which is the second image.
        int pos = position % images.size();
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView bannerImageView;
        bannerImageView = new ImageView(context);
        bannerImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(bannerImageView);
        // The image is loaded with a width and height of 0 and 0.
        ImageLoaderUtil.loadObjectWithSize(context, bannerImageView, (Object) images.get(pos).getText(), 0, 0);
        bannerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(layout);
        return layout;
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
