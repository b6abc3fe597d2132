/*
 * A banner pager that loops and plays by itself. setItems stores the given list and, for more than
 * one item, adds a copy of the last item at the front and of the first item at the end. A page
 * listener jumps from either copy to the matching real page. A Handler advances one page every
 * intervalMillis while autoPlay is true, and touches, attach and detach stop or restart it. The
 * first image also sets the pager's height.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torleto.client.model.QueryParams;
import com.torleto.client.ui.adapter.AdBannerViewAdpager;
import com.torleto.client.uiBase.ScreenAdapter;

import java.util.ArrayList;

public class AdBannerViewPager extends ViewPager {

    private ArrayList<QueryParams> items;
    private AdBannerViewAdpager adapter;
    private Handler handler;
    private boolean autoPlay = false;
    /**
     * Delay between automatic page changes, in milliseconds.
     */
    private int intervalMillis = 5000;
    /**
     * Read only when setItems creates the adapter, so setIsRound must be called before setItems.
     */
    private boolean round = false;
    Context context;

    public AdBannerViewPager(Context context) {
        super(context);
        this.context = context;
        initListeners();
    }

    public AdBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initListeners();
    }

    private void initListeners() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // With items A, B, C the list is C, A, B, C, A. Landing on position 0 jumps to 3,
                // the real C, and landing on 4 jumps to 1, the real A. The jump is posted so it
                // runs after the current page change ends.
                if (items != null && items.size() > 2) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (position == 0) {
                                setCurrentItem(items.size() - 2);
                            } else if (position == items.size() - 1) {
                                setCurrentItem(1);
                            }
                        }
                    });
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public int getCount() {
        synchronized (this) {
            return items == null ? 0 : items.size();
        }
    }

    public void setItems(final ArrayList<QueryParams> urlList) {
        // urlList must be non-null and non-empty, since its first element is read here.
        Glide.with(this).asBitmap().load(urlList.get(0).getQuery()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                applyBitmapSize(resource, transition);
            }
            public void applyBitmapSize(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                // The cast needs the parent to be a RelativeLayout, which holds in AdBannerView.
                RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) AdBannerViewPager.this.getLayoutParams();
                // Scales the height so the image fills ScreenAdapter.screenWidth. A 1080x540
                // bitmap on a 1440 width gives ratio 0.75 and a height of 720.
                float ratio = (float) resource.getWidth() / ScreenAdapter.screenWidth;
                linearParams.height = (int) ((float) resource.getHeight() / ratio);
                AdBannerViewPager.this.setLayoutParams(linearParams);
            }
        });
        if (this.items != null) {
            synchronized (this.items) {
                this.items.clear();
                // The caller's list itself is stored, and the two wrap-around copies are added to
                // it below.
                this.items = urlList;
            }
        } else {
            this.items = urlList;
        }
        if (this.items.size() > 1) {
            QueryParams firstItem = this.items.get(0);
            QueryParams lastItem = this.items.get(this.items.size() - 1);
            this.items.add(0, lastItem);
            this.items.add(firstItem);
        }
        adapter = new AdBannerViewAdpager(context, round);
        setAdapter(adapter);
        adapter.setBanners(this.items);
        refreshAutoPlay();
    }

    public void refreshAutoPlay() {
        // One item or none stops autoplay. More items add the touch listener and start on position
        // 1, the first real page.
        if (getCount() > 1) {
            this.setOnTouchListener(new BannerTouchListener());
            setCurrentItem(1);
            autoPlay = true;
            scheduleNextPage();
        } else {
            autoPlay = false;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void scheduleNextPage() {
        // The handler is created once. Its first message is posted only if autoPlay is set, while
        // later calls always clear pending messages and post a new one.
        if (this.handler == null) {
            this.handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int newIndex = getCurrentItem() + 1;
                    // 到达最后一页时，跳回第1页
                    if (newIndex >= (items.size() - 1)) {
                        newIndex = 1;
                    }
                    // 跳转到新位置
                    setCurrentItem(newIndex);
                    if (autoPlay) {
                        // Pending messages are cleared before posting, so only one page change is
                        // queued at a time.
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(0, intervalMillis);
                    }
                }
            };

            if (autoPlay) {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(0, intervalMillis);
            }
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0, intervalMillis);
        }
    }

    public void pauseAutoPlay() {
        this.autoPlay = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void resumeAutoPlay() {
        this.autoPlay = true;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(0, this.intervalMillis);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the cycle after reattaching, because onDetachedFromWindow clears all pending
        // messages.
        if (autoPlay && handler != null) {
            scheduleNextPage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private final class BannerTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            if (handler != null) {
                switch (event.getAction()) {
                    // A touch-down stops automatic paging, and lifting or cancelling the touch
                    // restarts the full delay. Returning false lets the pager still handle the
                    // swipe.
                    case MotionEvent.ACTION_DOWN:
                        //remove回调
                        handler.removeCallbacksAndMessages(null);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        //启动自动切换功能
                        //remove回调
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(0, intervalMillis);
                    }
                    break;
                }
            }

            return false;
        }
    }

    public void setIsRound(boolean round) {
        this.round = round;
    }
}
