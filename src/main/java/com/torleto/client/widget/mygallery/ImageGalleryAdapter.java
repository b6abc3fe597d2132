/*
 * Supplies gallery item views for a list of MediaState entries. For each item it builds one of
 * three views: a full-screen inflated layout for selected items, a fixed-size tile, or a zoomable
 * MultiTouchImageView. getView picks the path from the item's selected flag, loadMode and
 * useTouchImage, and decodes images sampled to the screen size. On OutOfMemoryError it requests
 * garbage collection, trims tracked images and retries once. Decoded bitmaps can pass through a
 * map keyed by the local path's hash, and shown views and bitmaps go into tracking lists that
 * trimCache resets and recycles. When no image can be produced, listener receives event 0 with the
 * item and a default drawable is shown; release() ends use of the caches.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaState;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.Media.ImageSize;
import com.torleto.platform.libs.OrderedMap;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageGalleryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ImageGalleryAdapter.ViewHolder holder;
    /**
     * Set to 1 to render non-selected items as fixed-size tiles from loadLayout instead of touch
     * images; any other value uses the touch-image paths.
     */
    public int loadMode = 0;
    /**
     * When true, getView first passes the item's remoteUrl to loadTouchImage, where it is decoded
     * as if it were a path, before trying localPath.
     */
    public boolean useTouchImage = false;

    /**
     * 4 dp in pixels; it pads each tile and, while above zero, also turns on the tile background.
     */
    int padding = ScreenAdapter.dpToPxInt(4);
    /**
     * Tile size in pixels for createItemLayout, 94 by 120 dp unless setItemSize changes it.
     */
    ImageSize itemSize = new ImageSize(ScreenAdapter.dpToPxInt(94), ScreenAdapter.dpToPxInt(120));
    /**
     * Fallback drawable decoded when every load path for an item fails.
     */
    int defaultImageRes = R.drawable.bg_image_default;

    /**
     * Items in map order; position i maps to the i-th value, and a null map counts as empty.
     */
    OrderedMap<Long, MediaState> cache;
    /**
     * Set by release(); afterwards putBitmap and getBitmap do nothing.
     */
    boolean recycled = false;

    public ImageGalleryAdapter(Context context) {
        this.context = context;
        recycled = false;

        // Starts with capacity 10; release() may set it to null, which putBitmap and getBitmap
        // both check.
        this.bitmapCache = new HashMap<Integer, Bitmap>(10);
    }

    /**
     * After recycled is set, the bitmap map can no longer be read or written. A non-empty map is
     * cleared and dropped, trimCache(true) resets tracked views and drops both tracking lists, and
     * a garbage collection is requested.
     */
    public
    void release() {
        recycled = true;

        if (bitmapCache.size() > 0) {
            Iterator iterator = bitmapCache.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, Bitmap> entry = (Map.Entry<Integer, Bitmap>) iterator.next();
                BitmapUtils.isNullOrRecycled(entry.getValue());
            }

            bitmapCache.clear();
            bitmapCache = null;
        }
        trimCache (true);

        System.gc();
    }

    /**
     * Decoded bitmaps keyed by localPath.hashCode(), so two paths with the same hash share one
     * slot.
     */
    private HashMap<Integer, Bitmap> bitmapCache = null;

    void putBitmap(int hashCode, Bitmap bmp) {

        if (recycled || null == bitmapCache)
            return;

        Bitmap oldBmp = bitmapCache.get (hashCode);
        BitmapUtils.isNullOrRecycled (oldBmp);

        bitmapCache.put (hashCode, bmp);
        bitmapCache.remove (hashCode);
    }

    /**
     * Returns null after release(), when the map is gone, or on a miss; loadTouchImage takes null
     * as the cue to decode.
     */
    Bitmap getBitmap(int hashCode) {

        if (recycled || null == bitmapCache)
            return null;

        return bitmapCache.get(hashCode);
    }

    /**
     * Target size for sampled decoding and for touch-image layout, taken from the screen size when
     * the adapter is built.
     */
    ImageSize imageSize = new ImageSize(ScreenAdapter.screenWidth, ScreenAdapter.screenHeight);
    /**
     * Scale type for successfully loaded tiles; error tiles use CENTER_INSIDE instead.
     */
    ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    /**
     * Takes dp and stores pixels: setItemSize(94, 120) restores the default tile size.
     */
    public
    void setItemSize(int width, int height) {
        itemSize.width = ScreenAdapter.dpToPxInt(width);
        itemSize.height = ScreenAdapter.dpToPxInt(height);
    }

    public
    int getCount() {
        return null == cache ? 0 : cache.size();
    }

    @Override
    public Object getItem(int position) {
        return getImageItem(position);
    }

    /**
     * The position doubles as the id, so ids follow order rather than identity.
     */
    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    /**
     * Returns null for a negative position, one at or past the size, or a missing or empty map.
     */
    public MediaState getImageItem(int position) {

        if (getCount() > 0 && position >= 0 && position < cache.size()) {
            return cache.getValueAt (position);
        }
        return null;
    }

    /**
     * Receives event 0 with the MediaState when getView had to fall back to the default image.
     */
    public IntEventCallback listener = null;

    /**
     * Builds a tile of itemSize tagged with its position. A bitmap that fails the null-or-recycled
     * check is replaced by the default drawable, and isError switches the scale to CENTER_INSIDE
     * so the placeholder is not cropped.
     */
    LinearLayout createItemLayout(int position, Bitmap bmp, boolean isError) {

        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setTag (position);

        if (padding > 0)
            itemLayout.setBackgroundResource (R.drawable.image_background_bround);

        itemLayout.setLayoutParams(new AbsListView.LayoutParams(itemSize.width, itemSize.height));
        itemLayout.setPadding(padding, padding, padding, padding);

        ImageView imageView = new ImageView(context);

        if (! BitmapUtils.isNullOrRecycled (bmp)) {
            imageView.setImageBitmap (bmp);
            trackImage (imageView, bmp, false);
        }
        else
            imageView.setImageResource (R.drawable.bg_image_default);

        if (isError) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else
            imageView.setScaleType(scaleType);

        itemLayout.addView(imageView, ScreenAdapter.matchParentParams);

        return itemLayout;
    }

    /**
     * Builds a zoomable view sized to imageSize and tagged with its position, and tracks its
     * bitmap so trimCache can reset it later.
     */
    MultiTouchImageView createTouchImage(int position, Bitmap bmp) {

        MultiTouchImageView imageView = new MultiTouchImageView(context);
        imageView.setTag (position);

        imageView.setLayoutParams (new Gallery.LayoutParams (imageSize.width, imageSize.height));
        imageView.setScreenSize (imageSize.width, imageSize.height);
        imageView.setImageBitmap (bmp);

        trackImage (imageView, bmp, false);

        return imageView;
    }

    void notifyListener(int kind, Object param) {
        if (null != listener) {
            listener.onIntEvent (kind, param);
        }
    }

    /**
     * Chooses the view per item: selected items get the inflated full-screen layout and loadMode 1
     * gets a tile. Otherwise touch images are tried from remoteUrl (if useTouchImage), then from
     * localPath, falling back to the default image. Each OutOfMemoryError catch runs gc and
     * trimCache(false) and retries once; an error thrown by that retry is not caught and leaves
     * getView.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Bitmap bmp;

        MediaState imageItem = getImageItem (position);
        if (null != imageItem) {

            if (imageItem.selected) {

                // A view passed back here is reused only if this branch inflated it, that is,
                // its tag is a ViewHolder.
                if (null == view || ! (view.getTag() instanceof ImageGalleryAdapter.ViewHolder)) {
                    // The inflater is fetched on first use and kept for later calls.
                    if (null == inflater)
                        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.adapter_image_item_load, null, false);

                    View itemLayout = view.findViewById(R.id.widgetview_adapter_image_item_load_main);
                    // Stretches the main layout to the full screen size.
                    itemLayout.setLayoutParams(new LinearLayout.LayoutParams(ScreenAdapter.screenWidth, ScreenAdapter.screenHeight));

                    // The holder field is shared; it points at the holder of the view handled
                    // last.
                    holder = new ImageGalleryAdapter.ViewHolder();
                    holder.image = (ImageView)view.findViewById(R.id.widgetview_adapter_image_item_load_img);
                    view.setTag(holder);
                }
                else
                    holder = (ImageGalleryAdapter.ViewHolder) view.getTag();

                // An Exception is only logged, and an empty path or failed decode sets nothing, so
                // a reused view keeps the image it showed before.
                try {
                    loadImageInto (holder.image, imageItem.localPath);
                } catch (OutOfMemoryError out) {
                    System.gc();
                    trimCache(false);
                    loadImageInto (holder.image, imageItem.localPath);
                }
                catch (Exception e) {
                    AppLogs.logException(e);
                }


                return view;
            }

            // Tile mode: a null result from loadLayout (empty path or failed decode) and a logged
            // Exception both fall through to the error tile below.
            if (loadMode == 1) {
                try {

                    LinearLayout itemLayout = loadLayout (null, imageItem.localPath, position);
                    if (null != itemLayout)
                        return itemLayout;
                } catch (OutOfMemoryError out) {
                    System.gc();
                    trimCache (false);

                    LinearLayout itemLayout = loadLayout (null, imageItem.localPath, position);
                    if (null != itemLayout)
                        return itemLayout;
                } catch (Exception e) {
                    AppLogs.logException (e);
                }

                notifyListener(0, imageItem);
                // The default resource is decoded again on each fallback and shown with isError
                // true.
                Bitmap defaultBmp = BitmapFactory.decodeResource (context.getResources(), defaultImageRes);
                return createItemLayout(position, defaultBmp, true);
            }

            // A failure here, including a null view, falls through to the localPath paths below.
            if (useTouchImage) {
                try {
                    MultiTouchImageView imageView = loadTouchImage(null, imageItem.remoteUrl, position);
                    if (null != imageView)
                        return imageView;
                } catch (OutOfMemoryError out) {
                    System.gc();
                    trimCache(false);

                    MultiTouchImageView imageView = loadTouchImage(null, imageItem.remoteUrl, position);
                    if (null != imageView)
                        return imageView;
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
            }

            bmp = null;
            // A direct decode of localPath that bypasses the bitmap map; only when it yields no
            // usable bitmap does loadTouchImage try the same path again with its map lookup.
            if (! StringUtils.isEmptySafe (imageItem.localPath)) {
                bmp = BitmapUtils.decodeSampled(imageSize, imageItem.localPath);

                if (! BitmapUtils.isNullOrRecycled (bmp))
                    return createTouchImage (position, bmp);
            }


            try {
                MultiTouchImageView imageView = loadTouchImage(bmp, imageItem.localPath, position);
                if (null != imageView)
                    return imageView;
            } catch (OutOfMemoryError out) {
                System.gc();
                trimCache(false);

                MultiTouchImageView imageView = loadTouchImage(bmp, imageItem.localPath, position);
                if (null != imageView)
                    return imageView;
            } catch (Exception e) {
                AppLogs.logException(e);
            }

            // Every path failed, so the listener gets the item and the default image is shown as a
            // touch view.
            notifyListener(0, imageItem);
            bmp = BitmapFactory.decodeResource(context.getResources(), defaultImageRes);
            return createTouchImage (position, bmp);
        }

        // No item at this position: the passed view comes back unchanged, which may be null.
        return view;
    }

    /**
     * Leaves the ImageView untouched on an empty path or a failed decode.
     */
    private void loadImageInto (ImageView imageView, String localPath) {

        if (! StringUtils.isEmptySafe(localPath)) {

            Bitmap bmp = BitmapUtils.decodeSampled(imageSize, localPath);
            if (! BitmapUtils.isNullOrRecycled (bmp)) {
                imageView.setImageBitmap (bmp);
                trackImage (imageView, bmp, false);
            }
        }

    }

    /**
     * Adds the bitmap and view to the tracking lists without duplicates, and tracks nothing while
     * a list is null. Every call in this class passes newAdd false, so the first branch adds any
     * bitmap, even a null or recycled one, whenever the list exists. The null-or-recycled check
     * applies only when newAdd is true.
     */
    private void trackImage (ImageView imageView, Bitmap bmp, boolean newAdd) {

        if (! newAdd && null != bitmaps && ! bitmaps.contains(bmp)) {
            bitmaps.add(bmp);
        }
        else if (! BitmapUtils.isNullOrRecycled (bmp) && null != bitmaps && ! bitmaps.contains(bmp)) {
            bitmaps.add(bmp);
        }

        if (null != imageView && null != views && ! views.contains(imageView))
            views.add(imageView);

    }

    /**
     * The bmp argument is overwritten before use; null means an empty path or a failed decode,
     * which the caller turns into an error tile.
     */
    private LinearLayout loadLayout(Bitmap bmp, String localPath, int position) {

        if (! StringUtils.isEmptySafe(localPath)) {

            bmp = BitmapUtils.decodeSampled(imageSize, localPath);
            if (! BitmapUtils.isNullOrRecycled (bmp))
                return createItemLayout (position, bmp, false);
        }

        return null;
    }

    /**
     * Checks the bitmap map by path hash first and decodes only on a miss, retrying once after gc
     * on OutOfMemoryError. Any other Exception is swallowed and leaves bmp null. The bmp argument
     * is ignored, and an empty path returns null.
     */
    private MultiTouchImageView loadTouchImage(Bitmap bmp, String localPath, int position) {

        if (! StringUtils.isEmptySafe(localPath)) {

            bmp = getBitmap (localPath.hashCode());
            if (null == bmp) {
                try {
                    bmp = BitmapUtils.decodeSampled(imageSize, localPath);
                } catch (OutOfMemoryError out) {
                    System.gc();

                    bmp = BitmapUtils.decodeSampled(imageSize, localPath);
                } catch (Exception e) {
                }

                if (null != bmp)
                    putBitmap (localPath.hashCode(), bmp);
            }

            if (! BitmapUtils.isNullOrRecycled (bmp))
                return createTouchImage (position, bmp);
        }

        return null;
    }

    /**
     * Views and bitmaps handed out by this adapter, for trimCache to reset and recycle; both start
     * null.
     */
    private ArrayList<ImageView> views = null;
    private ArrayList<Bitmap> bitmaps = null;
    /**
     * Number of entries at the end of each list that the trim loops leave in place; it is never
     * changed from 0.
     */
    private int keepCount = 0;

    /**
     * Each pass sets the view at index i to the default drawable, or recycles the bitmap at i, and
     * then removes that entry; the bound size() - keepCount is re-read after every removal. With
     * end true both lists are dropped, which is the release() path; getView passes false to free
     * memory before a retry.
     */
    private void trimCache (boolean end) {
        if (null != views) {
            for (int i = 0; i < views.size() - keepCount; i ++) {

                ImageView img = views.get (i);
                if (null != img)
                    img.setImageResource (R.drawable.bg_image_default);

                views.remove (i);
            }
        }

        if (null != bitmaps) {
            for (int i = 0; i < bitmaps.size() - keepCount; i ++) {

                Bitmap img = bitmaps.get (i);
                if (null != img && ! img.isRecycled())
                    img.recycle();

                bitmaps.remove (i);
            }
        }

        if (end) {
            views = null;
            bitmaps = null;
        }
    }


    /**
     * Tag set on views from the selected-item layout; its type is what marks a view as reusable
     * there.
     */
    private class ViewHolder {
        public ImageView image;
    }
}
