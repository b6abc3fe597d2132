/*
 * Removes the colour from a drawable by applying a zero-saturation colour matrix filter. The
 * resource variant loads the drawable through UiUtils and then runs it through the same path.
 */
package com.torleto.platform.libs.Media;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.torleto.platform.tools.UiUtils;

public class GrayscaleUtils
{
    public static Drawable grayscaleResource(final int iconRes)
    {
        final Drawable icon = UiUtils.getDrawable(iconRes);
        return grayscale(icon);
    }

    public static Drawable grayscale(final Drawable current)
    {
        if (current != null)
        {
            // mutate() is called before the filter is set so that the filter changes this
            // drawable's own state and not state it shares with other drawables loaded from the
            // same resource.
            current.mutate();
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            current.setColorFilter(new ColorMatrixColorFilter(matrix));
            return current;
        }
        return current;
    }
}
