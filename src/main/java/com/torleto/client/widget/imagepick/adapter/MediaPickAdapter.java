/*
 * Base pager adapter for full-screen media pages. Each page is inflated fresh with a touch image
 * view and a progress bar, then loaded from the best source its item offers. getItemPosition
 * reports POSITION_NONE, so every notifyDataSetChanged rebuilds all pages; that is how a page
 * switches from a thumbnail to a local file or full image.
 */
package com.torleto.client.widget.imagepick.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.widget.TouchImageView;
import com.torleto.platform.tools.MediaManager;

import java.util.ArrayList;

public abstract class MediaPickAdapter extends PagerAdapter {

    public MediaInfo getItem(int p) {
        return items != null && p >= 0 && p < items.size() ? items.get(p) : null;
    }

    Context context = null;
    public MediaPickAdapter(Context context) {
        super();
        this.context = context;
    }

    ArrayList<MediaInfo> items = null;

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
        // The page view itself is the key object returned by instantiateItem, so an identity check
        // is enough.
        return arg0 == arg1;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adapter_mediapick_item, null, false);
        ProgressBar pb = view.findViewById(R.id.iv_image_load);
        TouchImageView img = view.findViewById(R.id.iv_image);
        MediaInfo info = getItem(position);
        if(info != null){
            // Source order: an existing local file first, then the thumbnail while the item is
            // unverified, otherwise the full url. Once an item is verified without a local file,
            // it goes straight to its url.
            if (!TextUtils.isEmpty(info.localPath) && MediaManager.fileExists(info.localPath, true)) {
                ImageLoaderUtil.loadImageWithTarget(context, img, info.localPath, pb);
            } else if (!info.verified && !TextUtils.isEmpty(info.thumbUrl)) {
                ImageLoaderUtil.loadImageWithTarget(context, img, info.thumbUrl, pb);
            } else {
                ImageLoaderUtil.loadImageWithTarget(context, img, info.url, pb);
            }
        }
        // Both -1 values are MATCH_PARENT for width and height.
        container.addView(view, -1, -1);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
