/*
 * Shows a list of image paths as ViewPager pages; each page is a center-cropped image whose height
 * equals ScreenAdapter.screenWidth. setImagePaths replaces the adapter's own copy of the paths and
 * notifies the pager. Each page view serves as its own key for isViewFromObject and destroyItem.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.ScreenAdapter;

import java.util.ArrayList;

public class TalkPeopleAlbumViewAdapter extends PagerAdapter {

    private ArrayList<String> imagePaths;
    private Context context;

    public TalkPeopleAlbumViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * The argument is copied, so later changes to the caller's list do not reach the pager until
     * setImagePaths is called again; a null argument throws from the ArrayList constructor.
     */
    public void setImagePaths(ArrayList<String> imagePaths) {
        if (this.imagePaths != null) {
            synchronized (this.imagePaths) {
                this.imagePaths.clear();
                this.imagePaths = new ArrayList<String>(imagePaths);
            }
        }else
            this.imagePaths = new ArrayList<String>(imagePaths);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns 0 until setImagePaths has been called once.
        return imagePaths == null ? 0 : imagePaths.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenAdapter.screenWidth));
        ImageView img = new ImageView(context);
        img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenAdapter.screenWidth));
        layout.addView(img);
        // Uses ImageLoaderUtil.loadWithType with type 3 on the path at this position.
        ImageLoaderUtil.loadWithType(context, 3, img, (Object) imagePaths.get(position));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
