/*
 * Glide view target that shows a default image while a drawable loads, then displays the result
 * center-cropped. It keeps an optional loading view and callback in step with each phase.
 * onLoadStarted styles the view by its type and shapeType, notifies the callback and shows the
 * loading view. onResourceReady hands the drawable to showImage, which clears that styling,
 * notifies the callback and hides the loading view. onLoadFailed notifies the callback and hides
 * the loading view.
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
import com.torleto.client.callback.DrawableLoadCallback;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.TouchImageView;
import com.torleto.client.widget.photoview.PhotoView;
import com.torleto.jtycore.R;
import com.torleto.platform.tools.UiUtils;

public class CenterCropImageTarget extends ViewTarget {

    /**
     * Optional listener that stays null unless setCallback is called; every call site checks it
     * for null before notifying.
     */
    DrawableLoadCallback callback = null;

    /**
     * Optional view switched between VISIBLE and GONE around loading; nothing happens while it is
     * null.
     */
    View loadingView = null;
    /**
     * A value of 0 selects the square default drawable and a plain background color. Any other
     * value selects the circle drawable, and for a CircleImageView it sets a fill color instead of
     * a background.
     */
    int shapeType = 0;
    public int placeholderType = 0;
    int scaleMode = 1;
    int defaultColor =  UiUtils.getColor(R.color.shape_default_image_bg);

    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
        // The cast assumes the request loads drawables; any other resource type throws
        // ClassCastException here.
        Drawable d = (Drawable) resource;
        showImage(d,transition);
    }

    public CenterCropImageTarget(View view) {
        super(view);
    }


    public void setLoadingView(View view) {
        loadingView = view;
    }

    public void setLoadingVisible(boolean visible) {
        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public CenterCropImageTarget setCallback(DrawableLoadCallback callback) {
        this.callback = callback;
        return this;
    }

    private  void applyPlaceholder()
    {

        View view = getView();
        if(view!=null)
        {
            // The target view must be an ImageView, because this cast runs before any of the type
            // checks below.
            ImageView imageView = (ImageView) view;
            // TouchImageView and PhotoView only get the default drawable; their scale type and
            // background are left as they are.
            if(view instanceof TouchImageView
                    ||  view instanceof  PhotoView)
            {
                if(placeholderType==0)
                {
                    imageView.setImageResource(shapeType == 0 ?
                            R.drawable.bg_image_default : R.drawable.bg_image_circle_default);
                }else{
                    imageView.setImageResource(shapeType == 0 ?
                            R.drawable.bg_image_default : R.drawable.bg_image_circle_default);
                }
            }
            else if(view instanceof ImageView)
            {
                 if (shapeType == 0) {

                     // CENTER_INSIDE keeps the small default drawable at its own size, centered on
                     // the background color.
                     imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                     imageView.setBackgroundColor(UiUtils.getColor(R.color.shape_default_image_bg));
                } else if (view instanceof CircleImageView) {
                    ((CircleImageView) view).setFillColorResource(R.color.shape_default_image_bg);
                } else {

                     imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                     imageView.setBackgroundColor(UiUtils.getColor(R.color.shape_default_image_bg));

                }
                if(placeholderType==0)
                {
                    imageView.setImageResource(shapeType == 0 ?
                            R.drawable.bg_image_default : R.drawable.bg_image_circle_default);
                }else{
                    imageView.setImageResource(shapeType == 0 ?
                            R.drawable.bg_image_default : R.drawable.bg_image_circle_default);
                }


            }

        }

    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {

        // Styling runs first, so the default image is already on the view before the callback and
        // loading view react.
        applyPlaceholder();

        if (callback != null) {
            callback.onPrepareLoad(placeholder);
        }
        // The loading view stays visible until showImage or onLoadFailed hides it again.
        setLoadingVisible(true);

        super.onLoadStarted(placeholder);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // The callback hears of the failure before the superclass handles it; the loading view is
        // hidden last.
        if (callback != null) {
            callback.onBitmapFailed(errorDrawable);
        }
        super.onLoadFailed(errorDrawable);
        setLoadingVisible(false);

    }

    public void showImage(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        if (view != null) {
            // TouchImageView and PhotoView keep their own scale type; only the background is
            // cleared and the drawable set.
            if (view instanceof TouchImageView) {
                TouchImageView imageView = (TouchImageView) view;
                imageView.setBackground(null);
                imageView.setImageDrawable(resource);
            } else if (view instanceof PhotoView) {
                PhotoView imageView = (PhotoView) view;
                imageView.setBackground(null);
                imageView.setImageDrawable(resource);
            } else {

                if (view instanceof ImageView) {
                    ImageView imageView = (ImageView) view;
                    // Plain ImageViews switch from the CENTER_INSIDE placeholder layout to
                    // CENTER_CROP. The null background removes the placeholder color.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackground(null);
                    imageView.setImageDrawable(resource);
                }
                // The fill color that applyPlaceholder set is made transparent, so it does not
                // show around the loaded image.
                if (view instanceof CircleImageView) {
                    ((CircleImageView) view).setFillColor(Color.TRANSPARENT);
                }
            }
        }

        // The callback hears of success only after the drawable is on the view.
        if (callback != null) {
            callback.onBitmapLoaded(resource);
        }

        setLoadingVisible(false);
    }

}
