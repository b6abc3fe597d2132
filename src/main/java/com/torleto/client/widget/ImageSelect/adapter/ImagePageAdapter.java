/*
 * Feeds a ViewPager with one PhotoView page per MediaInfo in the list it is given, each loaded
 * from the item's localPath. The adapter holds a single tap listener. Each page's own tap callback
 * reads that field only when a tap happens, so the listener can be set or replaced after pages
 * have been built.
 */
package com.torleto.client.widget.ImageSelect.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.photoview.PhotoView;

import java.util.ArrayList;

/**
 * One zoomable page per image of the preview. Pages are rebuilt on notifyDataSetChanged, so a
 * cropped image shows at once.
 */
public class ImagePageAdapter extends PagerAdapter {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    private final Activity activity;
    private final ArrayList<MediaInfo> images;
    private OnPhotoTapListener listener;

    public ImagePageAdapter(Activity activity, ArrayList<MediaInfo> images, ImageSelectSession session) {
        this.activity = activity;
        this.images = images;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the PhotoView itself as the page key, so a page matches its key
        // only when they are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(activity);
        ImageLoaderUtil.loadObjectWithSize(activity, photoView, images.get(position).localPath, 0, 0);
        photoView.setOnPhotoTapListener(new PhotoView.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // With no listener set, taps on the photo are ignored.
                if (listener != null) listener.onPhotoTap(view, x, y);
            }
        });
        container.addView(photoView);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key handed back here is the PhotoView that instantiateItem added, so removing it
        // detaches that page's view.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes ViewPager destroy and re-instantiate each page on
        // notifyDataSetChanged. That is how a changed localPath gets loaded again.
        return POSITION_NONE;
    }
}
