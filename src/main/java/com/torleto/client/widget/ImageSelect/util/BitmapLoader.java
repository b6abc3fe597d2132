/*
 * Loads image files as bitmaps shrunk for display in an ImageView, keeping decoded bitmaps in a
 * memory-bounded LRU cache keyed by file path. display asks loadBitmap for a cached bitmap. On a
 * miss, loadBitmap queues decoding on a two-thread pool and returns null, so display shows the
 * placeholder. The decoded bitmap is later posted through the Handler to the callback, which
 * applies it only if the view's loader tag is absent or still equals the path.
 */
package com.torleto.client.widget.ImageSelect.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
    private LruCache<String, Bitmap> cache;
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the Looper of the thread that creates the loader, so callbacks run on that thread;
     * construct the loader on the UI thread so ImageView updates are allowed.
     */
    private Handler mainHandler = new Handler();
    private int maxHeight, maxWidth;


    public BitmapLoader(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        // The cache budget is one eighth of the heap limit in bytes, matching sizeOf, which counts
        // bytes per bitmap; e.g. a 256 MB limit gives 32 MB.
        int memorySize = (int)Runtime.getRuntime().maxMemory() / 8;
        cache = new LruCache<String, Bitmap>(memorySize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return entrySize(key, value);
            }

            protected int entrySize(String key, Bitmap value) {
                // Bytes per row times the number of rows gives the bitmap's pixel memory.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Returns the cached bitmap at once, or null for an empty path or a cache miss; on a miss the
     * bitmap reaches callback later.
     */
    private Bitmap loadBitmap(final int sampleSize, final String path, final LoadCallback callback) {
        if (StringUtils.isEmptySafe(path)) {
            return null;
        }
        if (cache.get(path) != null) {
            return cache.get(path);
        } else {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (StringUtils.isEmptySafe(path)) return;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions, without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        int width = options.outWidth;
                        int height = options.outHeight;
                        // On this early return the callback never fires, so the view keeps its
                        // placeholder.
                        if (width == 0 || height == 0) {
                            return;
                        }
                        options.inSampleSize = sampleSize;
                        // Only the longer side is checked against its own limit, and the factor
                        // uses integer division: sampleSize 1, width 4000, maxWidth 1000 gives 4,
                        // while width 1900 gives a factor of 1 and no extra reduction.
                        if (width > height) {
                            if (width > maxWidth) {
                                options.inSampleSize *= width / maxWidth;
                            }
                        } else {
                            if (height > maxHeight) {
                                options.inSampleSize *= height / maxHeight;
                            }
                        }

                        options.inJustDecodeBounds = false;
                        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        // Later calls for the same path then return this bitmap without decoding.
                        cache.put(path, bitmap);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBitmapLoaded(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                }
            });

        }
        return null;
    }

    public void display(final int sampleSize, final String path, final ImageView view) {
        display(sampleSize, path, view, R.drawable.bg_image_default_bg);
    }

    /**
     * Shows the placeholder at once when nothing is cached; the callback replaces it when decoding
     * finishes.
     */
    public void display(final int sampleSize, final String path, final ImageView view, final int placeholderRes) {
        Bitmap bitmap = loadBitmap(sampleSize, path, new LoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // Drops a late result if the view was tagged with another path in the meantime, as
                // happens with recycled views.
                if (view.getTag(getLoaderTagId()) == null || path.equals(view.getTag(getLoaderTagId()))) {
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                    } else {
                        view.setImageResource(placeholderRes);
                    }
                }
            }
        });

        if (bitmap != null) {
            if (view.getTag(getLoaderTagId()) == null || path.equals(view.getTag(getLoaderTagId()))) {
                view.setImageBitmap(bitmap);
            }
        } else {
            view.setImageResource(placeholderRes);
        }
    }

    /**
     * Tag key whose value, when set on a view, must equal the path for a loaded bitmap to be
     * shown.
     */
    public static int getLoaderTagId() {
        return R.id.image_loader_id;
    }

    public interface LoadCallback {
        public void onBitmapLoaded(Bitmap bitmap);
    }
}
