/*
 * Shows a draggable overlay window playing the remote party's video during a call and, when tapped
 * without dragging, brings the call activity back and removes the overlay. onCreate prepares
 * window parameters shared with the touch listener, and onStartCommand calls showVideo, which
 * builds the view only after setPeerId has stored a positive peer id. The touch listener moves the
 * window and sets tapEnabled, which decides whether the click that follows counts as a tap.
 * Callers bind to get the service instance and must call setHostContext before a tap, as that
 * context's class names the activity started.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.p2pCall.bridge.CallChatSurfaceViewRenderer;
import com.torleto.client.uiBase.ScreenAdapter;
import com.netease.nimlib.sdk.avchat.AVChatManager;

public class VideoSuspensionBallService extends Service {
    private LinearLayout ballView;
    Context hostContext;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Cleared when the latest move event moved 5 px or more on either axis, so a drag that ends in
     * a click does not reopen the call screen.
     */
    private boolean tapEnabled = true;
    /**
     * Remote user id whose video is shown; showVideo needs it above 0, and it is reset to 0
     * whenever the overlay is removed.
     */
    private long peerId = 0L;

    public static boolean running = false;

    VideoBallBinder binder = null;
    CallChatSurfaceViewRenderer videoView;

    public VideoSuspensionBallService() {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams.type =  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ;
        else
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width = ScreenAdapter.dpToPxInt(100);
        // The height is the 100 dp width scaled by ScreenAdapter.aspectRatio.
        layoutParams.height = (int) (ScreenAdapter.aspectRatio * ScreenAdapter.dpToPxInt(100));
        layoutParams.x = 10;
        layoutParams.y = 200;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if(binder == null)
            binder = new VideoBallBinder();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showVideo();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Skips removal when a tap or hideVideo has already removed the overlay and cleared
        // ballView.
        if (ballView != null) {
            windowManager.removeView(ballView);
            ballView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    public class VideoBallBinder extends Binder {

        public VideoSuspensionBallService getService(){
            return VideoSuspensionBallService.this;
        }

    }


    public void showVideo() {
        // Does nothing while an overlay is shown or before a positive peer id has been set.
        if (ballView == null&&peerId>0) {
            videoView=new CallChatSurfaceViewRenderer(getApplicationContext());
            // The remote stream for the peer's id string is first set up with a null renderer and
            // then with the new videoView, in that order.
            AVChatManager.getInstance().setupRemoteVideoRender(ImMessageHelper.longToString(peerId), null, false, 0);
            AVChatManager.getInstance().setupRemoteVideoRender(ImMessageHelper.longToString(peerId), videoView, false, 2);
            // A view can belong to only one parent, so videoView is detached before being added to
            // ballView.
            if (videoView.getParent() != null){
                ((ViewGroup)videoView.getParent()).removeView(videoView);
            }
            ballView = new LinearLayout(getApplicationContext());
            ballView.addView(videoView);
            videoView. setZOrderMediaOverlay(false);
            windowManager.addView(ballView, layoutParams);

            //同样对ballView设置触摸动作及事件处理
            ballView.setOnTouchListener(new VideoBallTouchListener());

            // 点击悬浮框后，移除悬浮框视图，返回通话界面
            ballView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tapEnabled was set by the touch listener during the same gesture, so a click
                    // at the end of a drag is ignored.
                    if(tapEnabled){
                        // Disabling the view first blocks further clicks while the teardown below
                        // runs.
                        ballView.setEnabled(false);
                        Intent intent = new Intent(getApplicationContext(), hostContext.getClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        if (videoView.getParent() != null){
                            ((ViewGroup)videoView.getParent()).removeView(videoView);
                        }
                        videoView = null;
                        // Children are removed before the window itself, and ballView is cleared
                        // so the onDestroy call finds nothing left to remove.
                        ballView.removeAllViews();
                        windowManager.removeView(ballView);
                        ballView = null;
                        peerId = 0L;
                        getApplicationContext().stopService(new Intent(getApplicationContext(), AudioSuspensionBallService.class));
                        onDestroy();
                    }
                }
            });
        }
    }

    //悬浮框允许用户拖拽，自行修改悬浮窗口的位置，同时计算出触点在屏幕上的坐标并刷新。
    private class VideoBallTouchListener implements View.OnTouchListener {
        private int lastX, lastY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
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
                    // A move of dx=3, dy=-2 keeps taps enabled, while dx=6 disables them; only the
                    // last move before release decides.
                    if(Math.abs(dx)>=5||Math.abs(dy)>=5){
                        tapEnabled = false;
                    }else{
                        tapEnabled = true;
                    }
                    lastX = x;
                    lastY = y;
                    layoutParams.x += dx;
                    layoutParams.y += dy;
                    windowManager.updateViewLayout(v, layoutParams);
                }
                    break;
            }
            // Returning false lets the view's own touch handling run as well, which is what fires
            // the click listener.
            return false;
        }
    }


    /**
     * Has no effect when no overlay is shown; otherwise it tears the overlay down like a tap, but
     * without opening the activity.
     */
    public void hideVideo() {
        if (ballView != null) {
            if (videoView.getParent() != null){
                ((ViewGroup)videoView.getParent()).removeView(videoView);
            }
            videoView=null;
            windowManager.removeView(ballView);
            ballView = null;
            peerId = 0L;
            getApplicationContext().stopService(new Intent(getApplicationContext(), AudioSuspensionBallService.class));
            onDestroy();
        }
    }

    public void setPeerId(long pId) {
        peerId = pId;
    }
}
