/*
 * Draws a white rectangle over the padded content area, then shrinks it from the bottom upward on
 * a timer. When the bottom edge reaches the top padding, the timer stops. The view then plays a
 * one-second scale-up animation centred on itself and reports success to the callback given to
 * start. fillHeight is shared between the timer thread and onDraw: onDraw sets its first value and
 * the timer counts it down.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.torleto.platform.events.ResultCallback;

import java.util.Timer;
import java.util.TimerTask;

public class ComplateView extends View {
    /**
     * -1 means "not yet measured"; the first onDraw replaces it with the bottom of the content
     * area, and timer ticks do nothing until then.
     */
    int fillHeight = -1;
    Paint paint = null;
    Timer timer = null;
    ResultCallback callback = null;

    public ComplateView(Context context) {
        this(context, null);
    }
    public ComplateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ComplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * A repeated call cancels the running timer but keeps the current fillHeight, so the shrink
     * resumes from where it stopped instead of from full height.
     */
    public void start(ResultCallback callback){
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        this.callback = callback;
        timer = new Timer();
        // The first tick comes after 10ms, then one every 300ms, each removing 2px. Example: a
        // 200px fill with top padding of 0 takes 100 ticks, about 30 seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks that arrive before the first layout and draw are skipped, so the countdown
                // starts from the real height.
                if(fillHeight == -1){
                    return;
                }
                fillHeight -= 2;

                // TimerTask runs on the Timer's own thread, so it must use postInvalidate rather
                // than invalidate to schedule a redraw on the UI thread.
                if(fillHeight > getPaddingTop()){
                    postInvalidate();
                }else{
                    // Cancelling from inside the task stops later ticks, and post moves the
                    // animation onto the UI thread, where animations must start.
                    timer.cancel();

                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Scales both axes from 0.7 to 1.2 around the view's centre (pivot
                            // 0.5, 0.5 relative to itself).
                            ScaleAnimation animAlpha = new ScaleAnimation(0.7f,1.2f,0.7f,1.2f,
                                    ScaleAnimation.RELATIVE_TO_SELF,0.5f,
                                    ScaleAnimation.RELATIVE_TO_SELF,0.5f);
                            animAlpha.setDuration(1000);
                            // setFillAfter keeps the view at the final 1.2 scale after the
                            // animation ends instead of snapping back.
                            animAlpha.setFillAfter(true);
                            animAlpha.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The field is read when the animation ends, so the callback
                                    // passed to the most recent start call is the one notified.
                                    if(ComplateView.this.callback != null){
                                        ComplateView.this.callback.onResult(true, null);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            startAnimation(animAlpha);
                        }
                    });
                }
            }
        }, 10, 300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(fillHeight ==-1){
            // Example: a view 200px tall with 10px bottom padding starts with fillHeight 190, the
            // bottom edge of the white rectangle.
            fillHeight = getHeight()-getPaddingBottom();
        }
        if(paint == null){
            paint = new Paint();
            paint.setColor(Color.WHITE);
        }
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), fillHeight, paint);
    }
}
