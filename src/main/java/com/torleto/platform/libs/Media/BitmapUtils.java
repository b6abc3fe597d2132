package com.torleto.platform.libs.Media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torleto.jtycore.R;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils
{
    /**
     * This recycles image and may enlarge it.
     */
    public static Bitmap scaleToWidth(float width, Bitmap image) {
        return scaleBitmap(width, image, true, false);
    }

    /**
     * With recycleOriginal set, image is unusable afterwards. Any exception yields null.
     */
    public static Bitmap scaleBitmap(float width, Bitmap image,
                                     boolean recycleOriginal, boolean keepAspectRatio) {
        try {
            if (isNullOrRecycled(image)) {
                return null;
            }
            // The image is copied even at equal width, so the result stays valid once the original
            // is recycled.
            if (width == image.getWidth()) {
                Bitmap result = image.copy(image.getConfig(), true);
                if (recycleOriginal) {
                    recycleBitmap(image);
                }
                return result;
            }
            float scale = (float) width / image.getWidth();
            // keepAspectRatio here means never enlarge: a same-size copy comes back instead.
            if ((scale >= 1f) && keepAspectRatio) {
                Bitmap result = image.copy(image.getConfig(), true);
                if (recycleOriginal) {
                    recycleBitmap(image);
                }
                return result;
            }
            // Height uses the same factor, so 800x600 at width 400 becomes 400x300.
            if (scale > 0) {
                Bitmap result = Bitmap.createScaledBitmap(image,
                        (int) (image.getWidth() * scale),
                        (int) (image.getHeight() * scale), true);
                if (recycleOriginal) {
                    recycleBitmap(image);
                }
                return result;
            }
            // A width of zero or less returns the input itself, not recycled.
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeFile(String bitmapPath) {
        return decodeFile(bitmapPath, null);
    }

    /**
     * Decode a bitmap file.
     *
     * @param bitmapPath The path to the bitmap.
     * @param options Provides decode options like the image dimensions.
     *
     * @return Returns the bitmap decoded from the file's byte data or null
     * on errors.
     */
    public static Bitmap decodeFile(String bitmapPath, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeFile(bitmapPath, options);
        } catch (Exception e) {
            AppLogs.logException(e);
            return null;
        }
    }


    /**
     * Crop center area from image.
     *
     * @param imageToCrop
     *            The image to crop the area.
     * @param areaWidth
     *            The area width to crop.
     * @param areaHeight
     *            The area height to crop.
     * @return The resulting cropped image.
     */
    public static Bitmap cropCenter(Bitmap imageToCrop, final int areaWidth, final int areaHeight) {
        int width = imageToCrop.getWidth();
        int height = imageToCrop.getHeight();

        // Only a side larger than the area is cropped. 1000x500 into 400x400 gives 400x400 from
        // (300,50); an odd excess keeps one more pixel, so width 1001 gives 401.
        int newX = width > areaWidth ? (width - areaWidth) / 2 : 0;
        int newY = height > areaHeight ? (height - areaHeight) / 2 : 0;

        Matrix matrix = new Matrix();
        try {
            Bitmap resizedBitmap = Bitmap.createBitmap(imageToCrop,
                    newX, newY,
                    width - newX * 2,
                    height - newY * 2, matrix, true);
            return resizedBitmap;
        } catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Decode bitmap from file by sub sampling it in accord to dimensions.
     *
     * @param dimensions
     *            The enforced dimensions of the returned bitmap.
     * @param bitmapPath
     *            The path to the bitmap image.
     * @return The decoded sub sampled bitmap.
     */
    public static Bitmap decodeSampled(ImageSize dimensions, String bitmapPath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = dimensions.width;
            // The first pass reads only the bounds, allocating no pixels.
            options.inJustDecodeBounds = true;
            decodeFile(bitmapPath, options);
            int width = options.outWidth;
            int height = options.outHeight;

            if ((width == dimensions.width) && (height == dimensions.height)) {
                options.inSampleSize = 1;
            } else {
                int sample;
                // The divisor works out to about the target size, so sample is source over target,
                // rounded down. A target side of 0 throws and yields null.
                if (width > height) {
                    sample = (options.outWidth / ((int) (((float) dimensions.width
                            / width) * width)));
                } else {
                    sample = (options.outHeight / ((int) (((float) dimensions.height
                            / height) * height)));
                }
                // A target larger than the source gives 0, which becomes 1. If a side would still
                // exceed the target, sample goes up by one: 3000x2000 into 800x800 gives 3, then
                // 4, decoding 750x500.
                if (sample <= 0) {
                    sample = 1;
                } else if (sample == 1) {
                    sample = sample;
                } else if (((sample * dimensions.width) >= width)
                        && ((sample * dimensions.height) >= height)) {
                    sample = sample;
                } else {
                    sample++;
                }
                options.inSampleSize = sample;
            }
            options.inJustDecodeBounds = false;
            Bitmap decodedBitmap = BitmapFactory.decodeFile(bitmapPath,
                    options);

            // The decode can still exceed the target, so it is scaled down again and the oversized
            // bitmap recycled.
            if ((null != decodedBitmap)
                    && ((decodedBitmap.getWidth() > dimensions.width) || (decodedBitmap
                    .getHeight() > dimensions.height))) {
                decodedBitmap = scaleToFit(dimensions, decodedBitmap, true, false);
            }

            return decodedBitmap;
        } catch (Exception e) {
            AppLogs.logException(e);
            return null;
        }
    }

    /**
     * Scales the image to fit the dimensions.
     *
     * @param dimensions
     *            The dimensions to fit the image into.
     * @param image
     *            The original image.
     * @param recycleOriginal
     *            Indicates that the original image should be recycled.
     * @param keepAspectRatio
     *            Indicates that the image should not be enlarged.
     * @return The scaled image.
     */
    public static Bitmap scaleToFit(ImageSize dimensions, Bitmap image,
                                    boolean recycleOriginal, boolean keepAspectRatio) {
        // Both sides are fitted using the smaller factor, so 1200x1000 into 600x300 gives
        // 360x300. The input itself comes back when sizes match, enlarging is refused or the scale
        // is not positive.
        if (isNullOrRecycled(image)) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();

        if ((width == dimensions.width) && (height == dimensions.height)) {
            return image;
        }
        float scale;

        scale = Math.min(((float) dimensions.width) / width, ((float) dimensions.height) / height);
        if ((scale > 1) && keepAspectRatio) {
            return image;
        }
        if (scale > 0) {
            Bitmap result = Bitmap.createScaledBitmap(image,
                    (int) (width * scale), (int) (height * scale), true);
            if (recycleOriginal) {
                recycleBitmap(image);
            }
            return result;
        }
        return image;
    }

    /**
     * Rounds corners of a bitmap according to a specified radius.
     *
     * @param bitmap  The bitmap to modify its corners.
     * @param radius  The radius of the rounded corner.
     * @param recycle Set to true to recycle the original bitmap.
     * @return The bitmap with rounded corners.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float radius, boolean recycle) {
        // The result is always a new ARGB_8888 bitmap. SRC_IN keeps bitmap pixels only inside the
        // opaque rounded shape.
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The source is recycled only after drawBitmap has read it.
        if (recycle) {
            bitmap.recycle();
        }
        return finalBitmap;
    }

    /**
     * Make a bitmap image circular.
     *
     * @param bitmap  The image bitmap
     * @param recycle Set true to recycle the provided bitmap.
     * @return The circular bitmap
     */
    public static Bitmap toCircle(Bitmap bitmap, boolean recycle) {
        // The oval fills the bounds, so a non-square bitmap becomes an ellipse.
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        if (recycle) {
            bitmap.recycle();
        }
        return finalBitmap;
    }


    /**
     * Converts a drawable to bitmap
     *
     * @param drawable The drawable to be converted.
     * @return The converted bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Opaque drawables use RGB_565, half the memory, without alpha.
        Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // canvas to draw into bitmap
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Converts a bitmap to drawable.
     *
     * @param bitmap
     *            The bitmap to be converted.
     * @return The bitmap converted drawable.
     */
    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        if ((bitmap == null) || bitmap.isRecycled()) {
            return null;
        } else {
            return new BitmapDrawable(bitmap).getCurrent();
        }
    }

    /**
     * Recycle (if the bitmap not is null and it is not already recycled...).
     *
     * @param image
     *            The image bitmap.
     */
    public static void recycleBitmap(Bitmap image) {
        if (!isNullOrRecycled(image)) {
            image.recycle();
        }
    }

    /**
     * Is bitmap null or recycled.
     *
     * @param source
     *            The source bitmap.
     * @return Returns true if the bitmap is null or recycled.
     */
    public static boolean isNullOrRecycled(Bitmap source) {
        return (source == null) || source.isRecycled();
    }


    public static byte[] resourceThumbnail(final int resource)
    {
        final Bitmap resIcon = UiUtils.getBitmap(resource);
        // Forced to 150x150 whatever the aspect ratio; the thumbnail is recycled after encoding.
        final Bitmap resThumb = Bitmap.createScaledBitmap(resIcon, 150, 150, true);
        if(!isNullOrRecycled(resThumb))
        {
            return BitmapUtils.compressToPng(resThumb, true);
        }

        return null;
    }

    /**
     * A non-200 response or IOException leaves is null; readStream then returns null, and so does
     * this method.
     */
    public static byte[] downloadImage(String url, boolean playbackIcon)
    {
        InputStream is = null;
        try
        {
            URL url1 = new URL(url);

            HttpURLConnection httpConn = (HttpURLConnection) url1.openConnection();
            int response = httpConn.getResponseCode();

            if(response == HttpURLConnection.HTTP_OK)
            {
                is = httpConn.getInputStream();
            }
        }
        catch(final IOException iex)
        {
            AppLogs.logException(iex);
        }

        final byte[] imageBytes = BitmapUtils.readStream(is);
        if(imageBytes == null)
        {
            return null;
        }

        Bitmap decoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if(decoded != null && playbackIcon)
        {
            final Bitmap playback = UiUtils.getBitmap(R.drawable.btn_record_play);
            if(decoded.getWidth() > 0 && decoded.getHeight() > 0)
            {
                if(decoded.getWidth() > decoded.getHeight())
                {
                    final Bitmap scaled = BitmapUtils.scaleToWidth(decoded.getHeight() / 2, playback);
                    decoded = BitmapUtils.overlay(decoded, scaled, (decoded.getWidth() / 2) - (scaled.getWidth() / 2), (decoded.getHeight() / 2) - (scaled.getWidth() / 2));
                }
                else
                {
                    final Bitmap scaled = BitmapUtils.scaleToWidth(decoded.getWidth() / 2, playback);
                    decoded = BitmapUtils.overlay(decoded, scaled, (decoded.getWidth() / 2) - (scaled.getWidth() / 2), (decoded.getHeight() / 2) - (scaled.getWidth() / 2));
                }
            }
            else
            {
                final Bitmap scaled = BitmapUtils.scaleToWidth(40, playback);
                decoded = BitmapUtils.overlay(decoded, scaled, 20, 20);
            }
        }

        if(!isNullOrRecycled(decoded))
        {
            return BitmapUtils.compressToPng(decoded, true);
        }

        return null;
    }

    public static byte[] compressToPng(Bitmap bmp, boolean disposeOfOriginal)
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        if(disposeOfOriginal) {
            BitmapUtils.recycleBitmap(bmp);
        }
        final byte[] retVal = bos.toByteArray();
        try
        {
            bos.close();
        }
        catch(final Exception ex)
        {
            AppLogs.logException(ex);
        }

        return retVal;
    }


    /**
     * Reads a byte at a time and leaves is open; any exception, including a null stream, yields
     * null.
     */
    public static byte[] readStream(InputStream is){
        ByteArrayOutputStream bo = null ;

        try{
            bo = new ByteArrayOutputStream();
            int i =is.read();
            while(i != -1)
            {
                bo.write(i);
                i = is.read();
            }
            byte[] rv = bo.toByteArray() ;
            bo.close();
            return rv ;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  null ;
    }

    /**
     * The result is a new bitmap of bmp1's size and config, with bmp2's top-left at (x, y).
     * Neither input is recycled.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int x, int y) {
        final Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        final Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, x, y, null);
        return bmOverlay;
    }
}
