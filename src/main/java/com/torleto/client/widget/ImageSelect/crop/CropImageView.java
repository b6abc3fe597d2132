/*
 * Keeps two bitmaps, the loaded source and the rotated copy that is drawn and cropped, plus two
 * rects in view coordinates. imageRect is where the bitmap is drawn, and window is the crop window
 * inside it. Changes of image, rotation, aspect ratio, crop rect or view size all go through
 * layoutImage, which recomputes both rects; touches then move or resize window within imageRect.
 * Crop rects enter and leave the view in pixels of the rotated bitmap, converted by the single
 * scale between bitmap and imageRect. Loading and saving run on their own threads and report back
 * through a main-looper handler.
 */
package com.torleto.client.widget.ImageSelect.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows an image fitted into the view with a crop window over it. The window is moved by dragging
 * inside it and resized by dragging a corner; the image can be rotated in steps. The cropped part
 * can be taken as a bitmap or written to a file in the background.
 */
public class CropImageView extends View {

    /** Told when an image set with setImageUriAsync has loaded (error is null) or failed. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Told when a crop started with saveCroppedImageAsync has been written. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** How the written crop is sized against the requested width and height. */
    public enum RequestSizeOptions {
        NONE, RESIZE_INSIDE, RESIZE_EXACT
    }

    /** Outcome of a crop: whether it worked, the file written and the cropped rect in image pixels. */
    public static class CropResult {
        private final Uri uri;
        private final Rect cropRect;
        /**
         * Null means success, so isSuccessful is the only way this class exposes the outcome.
         */
        private final Exception error;

        CropResult(Uri uri, Rect cropRect, Exception error) {
            this.uri = uri;
            this.cropRect = cropRect;
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Uri getUri() {
            return uri;
        }

        public Rect getCropRect() {
            return cropRect;
        }
    }

    /**
     * Worker threads post their results here, so bitmaps are set and listeners are called on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF window = new RectF();
    /**
     * 24dp in pixels. It serves as the corner hit distance; half of it pads the image inside the
     * view, twice it is the smallest window side, and an eighth of it is the border width.
     */
    private final float touchSize;
    private CropImageOptions options = new CropImageOptions();
    /**
     * The image as loaded or set, never rotated. Rotations are always made from it, so repeated
     * turns do not lose quality.
     */
    private Bitmap source;
    /**
     * What is drawn and cropped: source itself at 0 degrees, or a rotated copy.
     */
    private Bitmap bitmap;
    /**
     * Kept in 0..359 by setRotatedDegrees.
     */
    private int degrees;
    /**
     * Width over height of the crop window; 0 leaves the window free.
     */
    private float aspect = 0;
    /**
     * Crop rect in bitmap pixels that layoutImage applies to window. It stays set, so later
     * layouts (a new size or aspect) place the window from it again.
     */
    private Rect pendingRect;
    private OnSetImageUriCompleteListener loadListener;
    private OnCropImageCompleteListener cropListener;
    /**
     * -1 means no drag, 0..3 a corner, and 4 moving the whole window.
     */
    private int dragCorner = -1;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSize = 24 * context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(touchSize / 8);
    }

    public void setCropImageOptions(CropImageOptions options) {
        this.options = options;
    }

    /** Keeps the crop window at this width-to-height ratio. */
    public void setAspectRatio(int aspectX, int aspectY) {
        // A zero or negative aspectY gives 0, which turns the ratio off. For example, 16 and 9
        // give about 1.78.
        aspect = aspectY > 0 ? (float) aspectX / aspectY : 0;
        layoutImage();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        loadListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        degrees = 0;
        this.bitmap = bitmap;
        // The starting crop rect comes from the options, so setCropImageOptions has to be called
        // before the image is set.
        pendingRect = options.initialCropRect;
        layoutImage();
    }

    /** Loads the image on a worker thread, scaled down to at most 2048 pixels a side. */
    public void setImageUriAsync(final Uri uri) {
        new Thread("CropImageLoad") {
            @Override
            public void run() {
                Bitmap loaded = null;
                Exception error = null;
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // The first decode reads only the image size, so the stream is opened a second
                    // time for the real decode.
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(in, null, bounds);
                    }
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 1;
                    // The sample size doubles until the longer side fits. For example, 5000x3000
                    // gives 5000 at 1, 2500 at 2 and 1250 at 4, which stops the loop and decodes
                    // to about 1250x750.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > 2048) {
                        opts.inSampleSize *= 2;
                    }
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        loaded = BitmapFactory.decodeStream(in, null, opts);
                    }
                    // BitmapFactory returns null rather than throwing for data it cannot decode,
                    // so that case is turned into an error here.
                    if (loaded == null) error = new IllegalArgumentException("not an image: " + uri);
                } catch (Exception ex) {
                    error = ex;
                }
                final Bitmap result = loaded;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the view keeps its current image. The listener is called
                        // either way, with the exception or null.
                        if (result != null) setImageBitmap(result);
                        if (loadListener != null) loadListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                    }
                });
            }
        }.start();
    }

    /** Rotates the image by this many degrees (a multiple of 90) and resets the crop window. */
    public void rotateImage(int delta) {
        setRotatedDegrees(degrees + delta);
    }

    public void setRotatedDegrees(int rotation) {
        if (source == null) return;
        // Normalised into 0..359. For example, -90 gives (-90 + 360) % 360 = 270, and 450 gives
        // 90.
        degrees = ((rotation % 360) + 360) % 360;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = degrees == 0 ? source : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Old crop coordinates do not fit the turned image, so the window falls back to the
        // centred default.
        pendingRect = null;
        layoutImage();
    }

    /** Sets the crop window, in pixels of the (rotated) image. */
    public void setCropRect(Rect rect) {
        pendingRect = rect;
        layoutImage();
    }

    /** The crop window in pixels of the (rotated) image. */
    public Rect getCropRect() {
        if (bitmap == null || imageRect.width() <= 0) return null;
        // One factor is used for both axes, because layoutImage scales the bitmap uniformly.
        float scale = bitmap.getWidth() / imageRect.width();
        Rect rect = new Rect(Math.round((window.left - imageRect.left) * scale), Math.round((window.top - imageRect.top) * scale),
                Math.round((window.right - imageRect.left) * scale), Math.round((window.bottom - imageRect.top) * scale));
        // Clamps rounding overshoot at the image edges, so the rect can be used for createBitmap.
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        // Returns null when there is no image, no layout yet, or an empty window.
        if (rect == null || rect.isEmpty()) return null;
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /** Crops, sizes and writes the result to the uri on a worker thread, then tells the listener. */
    public void saveCroppedImageAsync(final Uri uri, final Bitmap.CompressFormat format, final int quality, final int width, final int height,
                                      final RequestSizeOptions sizeOption) {
        // The crop and its rect are taken on the calling thread before the worker starts, so
        // moving the window afterwards does not change what gets written.
        final Bitmap cropped = getCroppedImage();
        final Rect rect = getCropRect();
        new Thread("CropImageSave") {
            @Override
            public void run() {
                Exception error = null;
                try {
                    // Thrown inside the try, so a missing image reaches the listener as a failed
                    // result instead of crashing the worker.
                    if (cropped == null) throw new IllegalStateException("no image to crop");
                    Bitmap out = cropped;
                    // RESIZE_EXACT stretches to the requested size whatever the ratio. Any option
                    // needs both width and height above 0, otherwise the crop is written at its
                    // own size.
                    if (width > 0 && height > 0 && sizeOption == RequestSizeOptions.RESIZE_EXACT) {
                        out = Bitmap.createScaledBitmap(cropped, width, height, true);
                    } else if (width > 0 && height > 0 && sizeOption == RequestSizeOptions.RESIZE_INSIDE
                            && (cropped.getWidth() > width || cropped.getHeight() > height)) {
                        // RESIZE_INSIDE only shrinks, keeping the ratio. For example, 1000x500
                        // into 400x400 gives scale min(0.4, 0.8) = 0.4, so the output is 400x200.
                        float scale = Math.min((float) width / cropped.getWidth(), (float) height / cropped.getHeight());
                        out = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                                Math.max(1, Math.round(cropped.getHeight() * scale)), true);
                    }
                    try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri)) {
                        // compress returning false is turned into an error, so the listener never
                        // reports success for a file that was not written.
                        if (!out.compress(format, quality, stream)) throw new IllegalStateException("not written: " + uri);
                    }
                } catch (Exception ex) {
                    error = ex;
                }
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The rect is given even on failure, and it is null when there was no
                        // image.
                        if (cropListener != null) cropListener.onCropImageComplete(CropImageView.this, new CropResult(uri, rect, failure));
                    }
                });
            }
        }.start();
    }

    /** Drops the image. */
    public void clearImage() {
        source = null;
        bitmap = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the image into the view and places the crop window (the pending rect, or 80% centred). */
    private void layoutImage() {
        // Without an image or a measured size nothing can be placed; the view is only redrawn, and
        // onSizeChanged runs this again once the view has a size.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        float pad = touchSize / 2;
        // Fits the bitmap inside the view minus pad on each side. For example, a 1080x1920 view at
        // density 3 has pad 36; a 2000x1000 bitmap gives min(1008/2000, 1848/1000) = 0.504, so it
        // is drawn at 1008x504, centred.
        float scale = Math.min((getWidth() - 2 * pad) / bitmap.getWidth(), (getHeight() - 2 * pad) / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (pendingRect != null) {
            window.set(imageRect.left + pendingRect.left * scale, imageRect.top + pendingRect.top * scale,
                    imageRect.left + pendingRect.right * scale, imageRect.top + pendingRect.bottom * scale);
            // A pending rect larger than the image is clipped to it.
            window.intersect(imageRect);
        } else {
            float ww = w * 0.8f, wh = h * 0.8f;
            if (aspect > 0) {
                // The 80% box is shrunk on its longer side to meet the ratio. In the example
                // above, 806.4x403.2 with aspect 1 becomes 403.2x403.2.
                if (ww / wh > aspect) ww = wh * aspect;
                else wh = ww / aspect;
            }
            window.set(imageRect.centerX() - ww / 2, imageRect.centerY() - wh / 2, imageRect.centerX() + ww / 2, imageRect.centerY() + wh / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, null, imageRect, null);
        // The four strips dim the image outside the window. The top and bottom strips span the
        // full image width, and the side strips span only the window's height, so no area is
        // dimmed twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, dimPaint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Corners 0..3: top-left, top-right, bottom-left, bottom-right; 4 moves the window.
                float[][] corners = {{window.left, window.top}, {window.right, window.top},
                        {window.left, window.bottom}, {window.right, window.bottom}};
                dragCorner = -1;
                for (int i = 0; i < 4; i++) {
                    // Every corner is tested and the last match wins, so on a tiny window the
                    // later corner in the list takes the touch.
                    if (Math.abs(x - corners[i][0]) < touchSize && Math.abs(y - corners[i][1]) < touchSize) dragCorner = i;
                }
                if (dragCorner < 0 && window.contains(x, y)) dragCorner = 4;
                lastX = x;
                lastY = y;
                // A touch that hits neither a corner nor the window returns false, so the view
                // gets no further events of that gesture.
                return dragCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner == 4) {
                    // The step is clamped so the window cannot leave the image. For example, with
                    // window.left at 100, imageRect.left at 40 and a finger move of -90, dx
                    // becomes -60.
                    float dx = Math.max(imageRect.left - window.left, Math.min(x - lastX, imageRect.right - window.right));
                    float dy = Math.max(imageRect.top - window.top, Math.min(y - lastY, imageRect.bottom - window.bottom));
                    window.offset(dx, dy);
                } else if (dragCorner >= 0) {
                    moveCorner(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                dragCorner = -1;
                return true;
        }
    }

    private void moveCorner(float x, float y) {
        // The window cannot shrink below twice the touch size, so its corners stay far enough
        // apart to grab.
        float min = 2 * touchSize;
        boolean left = dragCorner == 0 || dragCorner == 2, top = dragCorner < 2;
        // Each moved edge stays inside the image and at least min away from the opposite edge.
        if (left) window.left = Math.max(imageRect.left, Math.min(x, window.right - min));
        else window.right = Math.min(imageRect.right, Math.max(x, window.left + min));
        if (top) window.top = Math.max(imageRect.top, Math.min(y, window.bottom - min));
        else window.bottom = Math.min(imageRect.bottom, Math.max(y, window.top + min));
        if (aspect > 0) {
            // The height follows the width; where that leaves the image, the width follows the height.
            float h = window.width() / aspect;
            if (top) window.top = window.bottom - h;
            else window.bottom = window.top + h;
            // For example, with aspect 1 and the bottom-right corner dragged to a width of 300,
            // the bottom moves to top + 300. If the image ends 250 below the top, the bottom is
            // clamped there and the width is cut to 250.
            if (window.top < imageRect.top || window.bottom > imageRect.bottom) {
                if (top) window.top = imageRect.top;
                else window.bottom = imageRect.bottom;
                float w = window.height() * aspect;
                if (left) window.left = window.right - w;
                else window.right = window.left + w;
            }
        }
    }
}
