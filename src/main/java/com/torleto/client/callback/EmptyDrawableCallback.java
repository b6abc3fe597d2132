/*
 * Implements every DrawableLoadCallback method as a no-op. Subclasses can override only the stages
 * they care about, and the other stages do nothing.
 */
package com.torleto.client.callback;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EmptyDrawableCallback implements DrawableLoadCallback {

    @Override
    public void onPrepareLoad(@Nullable Drawable placeholder) {

    }

    @Override
    public void onBitmapFailed(@Nullable Drawable errorDrawable) {

    }

    @Override
    public void onBitmapLoaded(@NonNull Drawable drawable) {

    }
}
