/*
 * Queues gift items and shows them as rows in one vertical LinearLayout, at most three at a time.
 * init supplies the Context, which must be an Activity because every UI hop casts it, and
 * setContainer supplies the layout. addGift queues an item and starts a 100 ms timer once both are
 * set. On each tick, on the UI thread, the timer drops one row older than 6 s, or else moves the
 * queue head onto screen, merging it into a row with the same sender and gift id. The timer stops
 * when the queue and the layout are both empty.
 */
package com.torleto.client.tools.gift;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.torleto.client.widget.giftAnim.ChangeTextView;
import com.torleto.client.widget.giftAnim.GiftBarrageLayout;
import com.torleto.jtycore.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GiftBarrageManager {
    private static Context context;
    private static Timer timer;
    /**
     * Pending items in arrival order; the timer task always takes the one at index 0.
     */
    private static ArrayList<GiftBarrageItem> queue = new ArrayList<>();
    private static Animation giftOutAnim;
    private static LinearLayout container;

    static void removeBarrageAt(final int index){
        removeBarrageView(index);
    }


    /**
     * 初始化
     *
     */
    public static void init(Context context) {
        GiftBarrageManager.context = context;
        giftOutAnim = AnimationUtils.loadAnimation(context, R.anim.gift_out);
    }

    /**
     * 初始化礼物布局容器
     *
     * @param layout 礼物容器
     * @return true：成功， false：失败
     */
    public static boolean setContainer(LinearLayout layout) {
        // Only a vertical layout is accepted, because rows are stacked and indexed top to bottom.
        // On false, any previously set container stays in place.
        if (layout == null || layout.getOrientation() == LinearLayout.HORIZONTAL) {
            return false;
        }
        container = layout;
        return true;
    }

    /**
     * 添加礼物
     *
     * @param gift 礼物对象
     */
    public static void addGift(GiftBarrageItem gift) {
        if (gift == null) {
            return;
        }
        queue.add(gift);

        // Without a container and a context the item only waits in the queue. The timer is started
        // by the first addGift that finds both set, and a running timer is not started a second
        // time.
        if (timer == null && container != null && context != null) {
            startTimer();
        }
    }

    /**
     * 创建礼物显示模板
     *
     * @return 礼物显示模板
     */
    private static View createGiftView(GiftBarrageItem item) {
        // The timer task and findGiftView cast each row's tag to GiftBarrageItem, so every row
        // added to the container must carry its item as tag.
        final GiftBarrageLayout layout = new GiftBarrageLayout(context, item);
        return layout;
    }



    /**
     * 移除指定索引礼物
     *
     * @param index 指定索引
     */
    private static void removeBarrageView(final int index) {
        // The removal runs later on the UI thread, so it removes the row's view rather than
        // whatever sits at the index then (the timer may ask for the same row twice before the
        // first removal ran).
        if (container != null && index < container.getChildCount()) {
            final View target = container.getChildAt(index);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(null != container && target != null)
                            container.removeView(target);
                        }
                    });
                    // Stops the timer only when nothing is queued and the layout holds no rows. A
                    // later addGift then starts a new timer.
                    if (container != null) {
                        if (queue.size() == 0 && container.getChildCount() == 0) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * 打开定时器
     */
    private static void startTimer() {
        // Runs the task at once and then every 100 ms on the timer thread. The actual work is
        // handed to the UI thread because it reads and changes views.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                int barrageCount = container.getChildCount();

                //移除超时礼物
                for (int i = 0; i < barrageCount; i++) {
                    GiftBarrageItem item = (GiftBarrageItem) container.getChildAt(i).getTag();
                    if (System.currentTimeMillis() - item.getLastTime() >= 6000) {
                        removeBarrageAt(i);
                        return;
                    }
                }

                //最大显示数量为 3 条
                if (barrageCount < 3 && queue.size() > 0) {
                    ((Activity) context).runOnUiThread(new Runnable() {   // UI线程
                        @Override
                        public void run() {
                            // The queue is checked again because this runnable runs later than the
                            // check above. showGift runs before remove(0), so the head is only
                            // dropped after it is shown.
                            if (queue != null && queue.size() > 0) {
                                showGift(queue.get(0));
                                queue.remove(0);
                            }
                        }
                    });
                }
                }
                });
            }
        }, 0, 100);
    }

    /**
     * 查找指定礼物
     *
     * @param gift 指定礼物
     * @return View对象
     */
    private static View findGiftView(GiftBarrageItem gift) {
        // Matches on sender name and gift id only; count, icon and combo flag play no part, and
        // the first matching row wins.
        for (int i = 0; i < container.getChildCount(); i++) {
            GiftBarrageItem it = (GiftBarrageItem) container.getChildAt(i).getTag();
            if (it.getSenderName().equals(gift.getSenderName()) && it.getGiftId().equals(gift.getGiftId())) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * 显示礼物
     *
     * @param item 礼物对象
     */
    private static void showGift(GiftBarrageItem item) {
        // A matching row absorbs the new count instead of a second row appearing. Example: a row
        // holding 3 of gift g from sender s, plus a queued item of 2 of g from s, leaves one row
        // with count 5.
        View giftView = findGiftView(item);
        if (giftView == null) {
            giftView = createGiftView(item);
            container.addView(giftView);
            container.invalidate();
        } else {
            GiftBarrageItem tag = (GiftBarrageItem) giftView.getTag();
            tag.setCount(tag.getCount() + item.getCount());
            giftView.setTag(tag);

            // Only combo rows refresh on screen. Their label is built from the text view's own
            // tag, not from the merged count, and then plays the bounce.
            if (tag.isCombo()) {
                ChangeTextView textView = (ChangeTextView) giftView.findViewById(com.raldedor.packet.R.id.tv_gift_num);
                textView.setText("x" + textView.getTag());
                ((GiftBarrageLayout) giftView).playScaleBounce(textView);
            }
        }
    }

    /**
     * 释放所有内容
     */
    public static void release() {
        // 停止执行送礼栈中的送礼指令
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (queue != null) {
            queue.clear();
        }

        if (container != null) {
            container.removeAllViews();
        }
        // The container is kept and only the context is cleared, so after release a call to init
        // is enough for addGift to start the timer again.
        giftOutAnim = null;
        context = null;
    }
}
