/*
 * Shows a list of BaseParam items in a ViewPager that pages on its own timer and ignores touch
 * input. loadItems copies the items, installs a fresh adapter and starts auto-scroll only when
 * there is more than one item. A Handler tick advances one page, maps the page index back to an
 * item with a modulo and reports that item's kind to clickListener as event 1. While running is
 * true, the tick re-posts itself every interval milliseconds. In marquee mode the first delay
 * after scheduling or resuming grows with the length of the item's name. running and handler are
 * shared by the scroll controls and the attach/detach callbacks, which cancel and re-post ticks.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.model.BaseParam;
import com.torleto.client.ui.adapter.TextGalleryViewAdpager;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.ServerTagCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TextGalleryView extends ViewPager {

    /**
     * The view's own copy of the items; loadItems replaces its contents, and the adapter receives
     * this list.
     */
    private List<BaseParam> items = new ArrayList<>();
    private TextGalleryViewAdpager adapter;

    /**
     * True while ticks should keep re-posting; set by startScroll and resumeScroll, cleared by
     * stopScroll, destroy and a start with no items.
     */
    private boolean running = false;

    /**
     * Milliseconds between ticks; setIsMarquee(true) raises it to 5000.
     */
    private int interval = 4000;
    private boolean marquee = false;
    /**
     * Created on the first scheduleNext and set to null by destroy.
     */
    private Handler handler;
    private TripleArgEventCallback clickListener;

    Context context;

    public TextGalleryView(Context context) {
        super(context);
        this.context = context;
        init();
    }


    public TextGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setClickListener(TripleArgEventCallback listener) {
        clickListener = listener;
    }

    private void init() {
        setPageTransformer(true, new SlideTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
        textColor = UiUtils.getColor(R.color.area_child_link_color);
    }

    public
    int getCount() {
        synchronized (this) {
            if (items != null)
                return items.size();
        }

        return 0;
    }

    public
    void setItems(List<BaseParam> items) {
        loadItems(items, null);
    }

    /**
     * Requires a non-null list. With a click listener set it must also be non-empty, since the
     * first item's kind is reported as event 1 right away. A single item is shown at page 0 with
     * no timer.
     */
    public
    void loadItems(List<BaseParam> items, ServerTagCallback listener) {

        this.items.clear();
        this.items.addAll(items);

        adapter = new TextGalleryViewAdpager (context, null == listener ? null : listener);
        setAdapter (adapter);

        adapter.setItems(this.items);
        setAdapter (adapter);

        if (this.items.size() > 1)
            startScroll();
        else {
            setCurrentItem (0);
            stopScroll();
        }

        if (null != clickListener) {
            clickListener.onTripleEvent (1, this.items.get (0).kind, null, null);
        }
    }

    public
    void startScroll() {

        if (getCount() > 0) {
            // Starts far into the page range so the tick's modulo maps pages back to items: with 3
            // items it starts at page 3000, and 3000 % 3 = 0 is the first item.
            setCurrentItem (getCount() * 1000);
            running = true;
            scheduleNext();
        }
        else {
            running = false;
            if (handler != null)
                handler.removeCallbacksAndMessages (null);
        }
    }

    /**
     * Creates the handler on the first call and replaces any pending tick with a new first tick.
     * After that the handler re-posts itself.
     */
    private
    void scheduleNext() {
        if (null == handler) {
            // The no-argument Handler binds to the Looper of the calling thread, so the first call
            // must come from a thread that has one, such as the UI thread.
            handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    // Advances one page, then reports the item now shown and re-posts with the
                    // plain interval; later ticks do not add the long-text extension.
                    int nextItem = getCurrentItem() + 1;
                    setCurrentItem (nextItem);

                    if (running) {
                        if (marquee) {
                            int next = nextItem % items.size();

                            if (clickListener != null)
                                clickListener.onTripleEvent(1, items.get(next).kind, null, null);

                            handler.sendEmptyMessageDelayed(0, interval);
                        }
                        else {
                            int next = nextItem % items.size();
                            if (null != clickListener) {
                                clickListener.onTripleEvent(1, items.get(next).kind, null, null);
                            }

                            handler.sendEmptyMessageDelayed(0, interval);
                        }
                    }
                }
            };
        }

        // Clearing first keeps a repeated call from leaving two ticks queued.
        handler.removeCallbacksAndMessages(null);
            if (running) {
                if (marquee) {
                    int next = getCurrentItem() % items.size();

                    // text wider than the screen gets one extra second per 12 px of overflow
                    int textWidth = ScreenAdapter.dpToPxInt(items.get(next).name.length() * 12);
                    if (textWidth > ScreenAdapter.screenWidth) {
                        // For example, a 40-character name is measured as 480 dp; if that comes to
                        // 1440 px on a 1080 px screen, the overflow is 360 px and 30 s are added.
                        int add = (textWidth - ScreenAdapter.screenWidth) / 12;
                        add *= 1000;

                        handler.sendEmptyMessageDelayed(0, interval + add);
                    }
                    else
                        handler.sendEmptyMessageDelayed(0, interval);
                }
                else
                    handler.sendEmptyMessageDelayed(0, interval);
            }
    }

    private int textColor;

    public
    void setTextColor(int color) {
        textColor = color;

        if (null != adapter)
            adapter.setTextColor (color);
    }

    /**
     * Only enabling changes the interval; turning marquee off keeps the current value.
     */
    public
    void setIsMarquee(boolean marquee) {
        if (null != adapter)
            adapter.setMarquee (marquee);

        this.marquee = marquee;
        if (marquee) {
            interval = 5000;
        }
    }

    public
    void stopScroll() {
        this.running = false;

        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets running and posts a new first tick only when a handler already exists, without clearing
     * pending ticks. In marquee mode items must be non-empty, since the modulo divides by its
     * size.
     */
    public
    void resumeScroll() {
        this.running = true;

        if (handler != null) {
            if (marquee) {
                int next = getCurrentItem() % items.size();

                // text wider than the screen gets one extra second per 12 px of overflow
                int textWidth = ScreenAdapter.dpToPxInt(items.get(next).name.length() * 12);
                if (textWidth > ScreenAdapter.screenWidth) {
                    int add = (textWidth - ScreenAdapter.screenWidth) / 12;
                    add *= 1000;

                    handler.sendEmptyMessageDelayed(0, interval + add);
                }
                else
                    handler.sendEmptyMessageDelayed(0, interval);
            }
            else
                handler.sendEmptyMessageDelayed(0, interval);
        }
    }

    /**
     * Overwrites the kind at index, which is the value reported on the next tick for that item;
     * index must be in range.
     */
    public
    void updateItemText(int index, int count) {
        items.get (index).kind = count;
    }

    /**
     * Only forwards to the adapter's setCentered, and does nothing before items are loaded.
     */
    public
    void releaseImages() {
        if (null != adapter) {
            adapter.setCentered();
        }
    }

    /**
     * After this, startScroll builds a fresh handler through scheduleNext.
     */
    public
    void destroy() {
        running = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Re-posts only when running is set and a handler exists; scheduleNext clears any stale tick
     * first.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running && handler != null)
            scheduleNext();
    }

    /**
     * Cancels queued ticks but leaves running set, so reattaching resumes the timer.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * translationX of width times -position cancels the normal horizontal shift, and translationY
     * of position times height moves the page vertically instead: at 0.5 a page sits half its
     * height down. Pages more than one page away are hidden.
     */
    private class SlideTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                view.setAlpha(0F);
                return;
            }

            if (position <= 1) {
                view.setAlpha(1F);
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(position * view.getHeight());
            }
            else {
                view.setAlpha(0F);
            }
        }
    }

    /**
     * Returning false from both touch hooks keeps the pager from dragging, so pages change only on
     * the timer.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
