/*
 * Wraps an ad banner pager and its dot strip, both taken from an inflated layout. The pager is
 * created on the first setItems call, linked to the dot strip and added to the container. Later
 * calls reuse it. The pause and resume calls are passed to the pager and do nothing before the
 * first setItems.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.model.QueryParams;
import com.torleto.client.widget.layout.DotdotdotLayout;

import java.util.ArrayList;

public class AdBannerView extends RelativeLayout {
    private RelativeLayout container;
    private AdBannerViewPager bannerPager;
    private DotdotdotLayout tabLayout;

    public AdBannerView(Context context) {
        super(context);
        initViews();
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AdBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View rootView = View.inflate(getContext(), R.layout.view_ad_banner, this);
        container = rootView.findViewById(R.id.layout_viewpager);
        tabLayout = rootView.findViewById(R.id.tab_layout);
    }

    /**
     * hasRound is applied only when the pager is created, so later calls cannot change it. On
     * later calls, the pager's child views are removed before the new items are set.
     */
    public void setItems(ArrayList<QueryParams> items, boolean hasRound) {
        if(bannerPager == null) {
            bannerPager = new AdBannerViewPager(getContext());
            bannerPager.setIsRound(hasRound);
            tabLayout.setupWithViewPager(bannerPager);
            container.addView(bannerPager);
        } else {
            bannerPager.removeAllViews();
        }
        if(items != null && items.size() > 1) {
            // The size plus two equals the length the pager's list reaches after it adds its two
            // wrap-around copies. setNum runs before the pager grows that list.
            tabLayout.setNum(items.size() + 2);
        }
        bannerPager.setItems(items);
    }

    public void pauseAutoPlay() {
        if(bannerPager != null) {
            bannerPager.pauseAutoPlay();
        }
    }

    public void resumeAutoPlay() {
        if(bannerPager != null) {
            bannerPager.resumeAutoPlay();
        }
    }
}
