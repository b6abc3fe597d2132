/*
 * Shows a small draggable overlay window during a call, holding a call icon and a running
 * call-duration label, and brings the call activity back when it is tapped briefly. onCreate
 * prepares the window parameters. The touch listener also drags the window by editing those same
 * parameters. onStartCommand calls showBall to add the view once. A client binds to get the
 * service instance and must call setHostContext before a tap, because that context's class names
 * the activity started by returnToCall; returnToCall and hideBall remove the view, stop the
 * service and run onDestroy, which clears the static running flag.
 */
package com.torleto.client.widget.SuspensionBall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.tools.UiUtils;

public class AudioSuspensionBallService extends Service {
    private LinearLayout ballView;
    private Chronometer timer;
    Context hostContext;
    /**
     * Wall-clock time of the last ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag,
     * and reset to 0 after a drag.
     */
    private long touchDownTime = 0L;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Call session read on each timer tick; it is set in startCallTimer and, if it is null, ticks
     * leave the label unchanged.
     */
    protected CallManager callSession = null;

    /**
     * Becomes true once onCreate runs, and false again in onDestroy.
     */
    public static boolean running = false;

    /**
     * Created lazily in onBind and then reused, so every binding receives the same binder.
     */
    AudioBallBinder binder = null;

    public AudioSuspensionBallService() {

    }


    public void setHostContext(Context hostContext) {
        this.hostContext = hostContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams.type =  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ;
        else
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ;
        layoutParams.format = PixelFormat.RGBA_8888;
        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner, so
        // the ball starts 10 px in from the left and 200 px down.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The overlay never takes key focus, and touches outside it go to the windows beneath, so
        // the screen under it stays usable.
        layoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width = ScreenAdapter.dpToPxInt(80);
        layoutParams.height = ScreenAdapter.dpToPxInt(120);
        layoutParams.x = 10;
        layoutParams.y = 200;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if(binder == null)
            binder = new AudioBallBinder();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request calls showBall, which has no effect while the ball is already shown.
        showBall();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        running = false;
        // The null check makes a second onDestroy, as after hideBall or returnToCall, skip
        // removing a view that is already gone.
        if (ballView != null) {
            if (timer != null)
                timer.stop();
            windowManager.removeView(ballView);
            ballView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    public class AudioBallBinder extends Binder {

        public AudioSuspensionBallService getService(){
            return AudioSuspensionBallService.this;
        }

    }


    public void showBall() {
        // The overlay is built and added only when none is shown, so repeated calls do not stack
        // windows.
        if (ballView == null) {
            ballView = new LinearLayout(getApplicationContext());
            ballView.setGravity(Gravity.CENTER);
            ballView.setOrientation(LinearLayout.VERTICAL);
            ballView.setBackground(UiUtils.getDrawable(R.drawable.btn_super_shape_bottom_white));

            ImageView icon = new ImageView(getApplicationContext());
            icon.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_call_ico));

            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ScreenAdapter.dpToPxInt(27), ScreenAdapter.dpToPxInt(31));
            lp1.bottomMargin = ScreenAdapter.dpToPxInt(3);
            icon.setLayoutParams(lp1);
            ballView.addView(icon);

            timer = new Chronometer(getApplicationContext());
            timer.setGravity(Gravity.CENTER_HORIZONTAL);
            timer.setText("00:00:00");
            timer.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
            timer.setTextSize(14);
            ballView.addView(timer);

            // hideBall sets windowManager to null, so it is fetched again here if the ball is
            // shown after being hidden.
            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(ballView, layoutParams);
            startCallTimer();
        }
    }

    private void startCallTimer() {
        //同样对ballView设置触摸动作及事件处理
        ballView.setOnTouchListener(new AudioBallTouchListener());
        //设置计时器
        callSession = CallManager.getOrCreate(false);
        // Each tick replaces the Chronometer's own text with the wall-clock time elapsed since the
        // call's start time, as zero-padded hours, minutes and seconds; for example 3,725,000 ms
        // gives h=1, m=2, s=5 and the text 01:02:05. A start time of 0 or less means the call has
        // not been answered yet.
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if(callSession != null){
                    long callStartTime = callSession.getStartTime();
                    if(callStartTime > 0){
                        long time = System.currentTimeMillis() - callStartTime;
                        int h= (int)(time/3600000);
                        int m= (int)(time-h*3600000)/60000;
                        int s= (int)(time-h*3600000-m*60000)/1000;
                        String hh= h<10?"0"+h:h+"";
                        String mm= m<10?"0"+m:m+"";
                        String ss= s<10?"0"+s:s+"";
                        chronometer.setText(hh+":"+mm+":"+ss);
                    } else {
                        //还在处于等待对方接听阶段
                        chronometer.setText("等待接听");
                    }
                }
            }
        });
        // The base only drives the Chronometer's own count, which the tick listener overwrites on
        // every tick.
        if(callSession != null){
            timer.setBase(callSession.getStartTime());
        } else {
            timer.setBase(0);
        }
        // 开始计时
        timer.start();
    }

    //悬浮框允许用户拖拽，自行修改悬浮窗口的位置，同时计算出触点在屏幕上的坐标并刷新。
    //并且当悬浮框长按或短按时，会有不同反应。
    private class AudioBallTouchListener implements View.OnTouchListener {
        private int lastX, lastY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = System.currentTimeMillis();     //记录下触点时刻
                    //记录下触点在屏幕上的坐标
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    int dx = x - lastX;
                    int dy = y - lastY;
                    lastX = x;
                    lastY = y;
                    // The window moves by the finger's change since the previous event, and
                    // lastX/lastY are updated so no delta is applied twice; a move from raw (100,
                    // 300) to (112, 295) shifts the window 12 px right and 5 px up.
                    layoutParams.x += dx;
                    layoutParams.y += dy;
                    windowManager.updateViewLayout(v, layoutParams);
                }
                    break;
                case MotionEvent.ACTION_UP:
                    // 如果时间小于100ms，则判定为短按，否则认为是拖拽
                    if (System.currentTimeMillis() - touchDownTime < 100L) {
                        returnToCall();
                        return false;
                    } else {
                        touchDownTime = 0L;
                    }
                    break;
            }
            // Returning true consumes the gesture, so the view gets no click events and taps are
            // detected only by the timing check above.
            return true;
        }
    }

    // 点击悬浮框后返回通话界面
    private synchronized void returnToCall() {
        // The runtime class of hostContext is the activity brought back; REORDER_TO_FRONT moves an
        // existing instance forward, and NEW_TASK is needed to start an activity from a service
        // context.
        Intent intent = new Intent(getApplicationContext(), hostContext.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        if (timer!=null)
            timer.stop();
        // Clearing ballView here means the onDestroy call below finds nothing left to remove.
        windowManager.removeView(ballView);
        ballView = null;

        getApplicationContext().stopService(new Intent(getApplicationContext(), AudioSuspensionBallService.class));
        onDestroy();
    }

    /**
     * Has no effect when the ball is not shown; otherwise it tears down like returnToCall without
     * opening the activity, and also drops windowManager.
     */
    public void hideBall() {
        if (ballView != null) {
            if (timer!=null)
                timer.stop();

            windowManager.removeView(ballView);
            ballView = null;
            windowManager = null;
            getApplicationContext().stopService(new Intent(getApplicationContext(), AudioSuspensionBallService.class));
            onDestroy();
        }
    }
}
