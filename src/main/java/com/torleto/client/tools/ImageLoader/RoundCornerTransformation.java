/*
 * Glide bitmap transformation that redraws a bitmap at its own size with rounded corners of a
 * fixed radius. The radius is set once in the constructor from a dp value through
 * ScreenAdapter.dpToPxInt. transform then calls roundCorners, which paints the source through a
 * clamped shader into a rounded rectangle on a new ARGB_8888 bitmap.
 */
package com.torleto.client.tools.ImageLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.torleto.client.uiBase.ScreenAdapter;

import java.security.MessageDigest;

public class RoundCornerTransformation extends BitmapTransformation {

    private float radius;

    public RoundCornerTransformation() {
        // The default corner radius is 2 dp.
        this(2);
    }

    public RoundCornerTransformation(int dp) {
        radius = ScreenAdapter.dpToPxInt(dp);
    }


    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used, so the result always keeps the source's own
        // dimensions.
        return roundCorners(pool, toTransform);

    }

    private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // A pooled bitmap of the exact source size is reused when the pool returns one; otherwise
        // a new one is allocated below.
        Bitmap bitmap = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        // For a 400x300 source, the result is a 400x300 bitmap with each corner cut to radius
        // pixels on both axes. Anti-aliasing smooths the curved edges.
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return bitmap;
    }


    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }
}
