/*
 * Glide view target for user header images. While loading it shows a default header drawable, then
 * displays the loaded drawable center-cropped. onLoadStarted sets the default image and its
 * background by imageType and view type. onResourceReady hands the drawable to showImage. Unlike
 * the other targets in this package, it has no callback and no loading view.
 */
package com.torleto.client.tools.ImageLoader;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torleto.client.widget.CircleImageView;
import com.torleto.jtycore.R;
import com.torleto.platform.tools.UiUtils;

public class UserHeaderImageTarget extends ViewTarget {

    /**
     * Values 0 and 1 select the small default header drawable; any other value selects the big
     * one.
     */
    int imageType = 0;

    int defaultColor =  UiUtils.getColor(R.color.shape_default_image_bg);

    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
        // The cast assumes the request loads drawables; any other resource type throws
        // ClassCastException here.
        Drawable d = (Drawable) resource;
        showImage(d,transition);
    }

    public UserHeaderImageTarget(View view) {
        super(view);
    }


    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        View view = getView();
        if(view!=null)
        {
            // The target view must be an ImageView, because this cast runs before the
            // CircleImageView check.
            ImageView imageView = (ImageView)view;
            if(imageType==0||imageType==1)
            {
                imageView.setImageResource( R.drawable.bg_user_default_header);
            }
            else
            {
                imageView.setImageResource( R.drawable.bg_user_default_header_big);
            }
            // A CircleImageView gets a fill color. Any other ImageView is set to CENTER_INSIDE on
            // a background color, so the default drawable stays at its own size.
            if (view instanceof CircleImageView) {
                ((CircleImageView) view).setFillColorResource(R.color.shape_default_image_bg);
            } else if (view instanceof ImageView) {

                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundColor(UiUtils.getColor(R.color.shape_default_image_bg));
            }
        }

        super.onLoadStarted(placeholder);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {

        // Adds nothing beyond the superclass, so no placeholder styling is undone here.
        super.onLoadFailed(errorDrawable);

    }

    public void showImage(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        if (view != null) {

            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // CENTER_CROP replaces the CENTER_INSIDE placeholder layout, and the null
                // background removes the placeholder color.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackground(null);
                imageView.setImageDrawable(resource);
            }
            // The placeholder fill is made transparent, so it does not show around the loaded
            // header.
            if (view instanceof CircleImageView) {
                ((CircleImageView) view).setFillColor(Color.TRANSPARENT);
            }

        }
    }

}
