/*
 * A ViewPager adapter that shows one image page per QueryParams entry. Glide loads each image from
 * getQuery(), and a tap on the page routes getOrderBy() through TextTagHelper.buildBaseUrl into
 * DeepLinkRouter. Every page is built new in instantiateItem as a LinearLayout around an image.
 * The roundCorners flag chooses a RoundImageView with radius 10 on all four corners over a plain
 * ImageView.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.torleto.client.model.QueryParams;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.widget.RoundImageView;

import java.util.ArrayList;

public class AdBannerViewAdpager extends PagerAdapter {

    private Context context;
    /**
     * Set only in the constructor, so every page of one adapter has the same shape.
     */
    private boolean roundCorners = false;
    private ArrayList<QueryParams> banners;

    public AdBannerViewAdpager(Context context, boolean hasRoundCorners) {
        this.context = context;
        this.roundCorners = hasRoundCorners;
    }

    /**
     * An existing list is emptied under its own lock before the field is switched to the new list.
     * The new list is kept as given, not copied, and null is allowed because getCount then returns
     * 0.
     */
    public void setBanners(ArrayList<QueryParams> banners) {
        if (this.banners != null) {
            synchronized (this.banners) {
                this.banners.clear();
                this.banners = banners;
            }
        } else {
            this.banners = banners;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return banners == null ? 0 : banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView bannerImageView;
        if (roundCorners) {
            RoundImageView imageView = new RoundImageView(context);
            imageView.setCornerRadius(10, 10, 10, 10);
            bannerImageView = imageView;
            bannerImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(bannerImageView);
            Glide.with(context).load(banners.get(position).getQuery()).into(bannerImageView);
            bannerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            bannerImageView = new ImageView(context);
            bannerImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(bannerImageView);
            Glide.with(context).load(banners.get(position).getQuery()).into(bannerImageView);
            bannerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The click reads banners.get(position) when the tap happens, so it follows whatever list
        // is current at that time.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeepLinkRouter.handleLinkFull(context, TextTagHelper.buildBaseUrl(banners.get(position).getOrderBy()), true, true, null);
            }
        });
        // The page is added to the container and returned as its own key, which is why
        // isViewFromObject can compare by identity.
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
