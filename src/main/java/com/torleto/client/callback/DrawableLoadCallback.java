/*
 * Reports the three stages of a drawable load: preparation with an optional placeholder, failure
 * with an optional error drawable, and success.
 */
package com.torleto.client.callback;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DrawableLoadCallback {
    void onPrepareLoad(@Nullable Drawable placeholder);

    void onBitmapFailed(@Nullable Drawable errorDrawable);

    void onBitmapLoaded(@NonNull Drawable drawable);
}
