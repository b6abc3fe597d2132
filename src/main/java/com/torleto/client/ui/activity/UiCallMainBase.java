/*
 * Base activity for call screens that keeps the display awake, can lift the keyguard, and dims the
 * screen when the phone is held to the face. onCreate prepares a wake lock before the window is
 * built and acquires it right after. onDestroy releases that lock along with any keyguard lock.
 * The proximity listener is registered in onResume and removed in onStop, and each removal
 * restores the brightness saved on the first registration. Subclasses set callManager, which
 * selects audio or video handling, and call initViews after their layout so the face-cover view
 * exists.
 */
package com.torleto.client.ui.activity;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallLauncher;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.CallAudioManager;
import com.torleto.platform.tools.ProximitySensorHelper;

public class UiCallMainBase extends BaseActivity {

    private PowerManager.WakeLock wakeLock;
    protected SensorManager sensorManager;
    //通话前的屏幕亮度
    float savedBrightness;
    RelativeLayout callBackView;
    protected CallManager callManager = null;

    private KeyguardManager keyguardManager = null;
    private KeyguardManager.KeyguardLock keyguardLock = null;

    PowerManager powerManager = null;

    boolean sensorRegistered = false;

    protected boolean screenOn = false;

    //是否已保存过原始亮度
    boolean brightnessAdjusted = false;

    boolean wakeLockAcquired = false;

    String wakeLockTag = ChannelVersionGate.getChannelId() + ":ul_call_view";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initWakeLock();

        // setFlags changes only the bits in the mask, so this sets keep-screen-on alone and leaves
        // the show-when-locked bit unchanged.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //保持屏幕常量

        super.onCreate(savedInstanceState);
        this.acquireWakeLock();
    }

    private void initWakeLock() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Audio calls try the proximity wake lock, which turns the screen off while something is
        // near; it needs API 21 and device support. Video calls, a null callManager or an
        // unsupported level get the screen-dim lock, which also wakes the screen when acquired.
        if (this.callManager != null && !this.callManager.isVideoCall()) {
            //音频通话优先使用距离感应唤醒锁
            if (Build.VERSION.SDK_INT >= 21) {
                if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, wakeLockTag);
                    if (wakeLock != null) {
                        wakeLockAcquired = true;
                    }
                } else {
                    this.createFallbackWakeLock();
                }
            } else {
                this.createFallbackWakeLock();
            }
        }
        // Makes sure a lock object exists for acquireWakeLock, which uses it without a null check.
        if (wakeLock == null) {
            this.createFallbackWakeLock();
        }
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    }

    @SuppressLint("InvalidWakeLockTag")
    private void createFallbackWakeLock() {
        this.wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, wakeLockTag);
    }

    public void disableKeyguard() {
        // The keyguard is disabled only when it is showing. The lock object is kept either way, so
        // releaseWakeLock can re-enable it.
        this.keyguardLock = keyguardManager.newKeyguardLock("call_bright");
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            this.keyguardLock.disableKeyguard();
        }
    }

    //尝试唤醒
    @SuppressLint("Wakelock")
    public void acquireWakeLock() {
        // Wake locks count acquisitions by default, so the isHeld check keeps one acquire matching
        // the single release in releaseWakeLock. There is no timeout, so the lock lasts until
        // onDestroy.
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    //释放唤醒
    private void releaseWakeLock() {
        // Failures are logged and not rethrown, so onDestroy goes on.
        try {
            if (this.keyguardLock != null) {
                this.keyguardLock.reenableKeyguard();
                this.keyguardLock = null;
            }
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    private SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // Acts only for audio calls, and only while ProximitySensorHelper.isUnderLimit()
                // holds. When near during a call it shows the cover view and sets brightness to 0
                // if brightness was saved. Otherwise the audio route becomes 2 when near or 1 when
                // far, the cover is hidden, and the saved brightness returns. For example, a near
                // reading while CallLauncher reports no call takes route 2. Exceptions are
                // swallowed.
                if (ProximitySensorHelper.isUnderLimit()) {
                    if (callManager != null && !callManager.isVideoCall()) {
                        //音频通话
                        if (ProximitySensorHelper.isNearSensor(sensorEvent) && CallLauncher.isInCall()) {
                            callBackView.setVisibility(View.VISIBLE);
                            if (brightnessAdjusted) {
                                WindowManager.LayoutParams params = getWindow().getAttributes();
                                params.screenBrightness = 0;
                                getWindow().setAttributes(params);
                            }
                        } else {
                            if (brightnessAdjusted) {
                                if (ProximitySensorHelper.isNearSensor(sensorEvent)) {
                                    CallAudioManager.getInstance().setAudioRoute(2);
                                } else {
                                    CallAudioManager.getInstance().setAudioRoute(1);
                                }
                                callBackView.setVisibility(View.GONE);
                                //设置当前页面亮度为接听前的亮度.
                                WindowManager.LayoutParams params = getWindow().getAttributes();
                                params.screenBrightness = savedBrightness;
                                getWindow().setAttributes(params);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    public void initViews() {
        initBackView();
    }

    void initBackView() {
        View.OnClickListener viewsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing the cover by tap also calls ProximitySensorHelper.increment().
                // registerProximitySensor resets that helper.
                callBackView.setVisibility(View.GONE);
                ProximitySensorHelper.increment();
            }
        };
        findViewById(R.id.ui_view_calling_back_onclick_area).setOnClickListener(viewsOnClickListener);
        findViewById(R.id.ui_view_calling_back_close).setOnClickListener(viewsOnClickListener);
        callBackView = findViewById(R.id.ui_view_calling_back_view);
    }

    @SuppressLint("Wakelock")
    private void registerProximitySensor() {
        try {
            // Does nothing unless CallLauncher.isCallEnabled() is true. The sensor manager is
            // fetched and the brightness saved only on the first call, before any dimming, so
            // later resumes keep the original value.
            if(CallLauncher.isCallEnabled()) {
                if (sensorManager == null) {
                    sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                    savedBrightness = this.getWindow().getAttributes().screenBrightness;
                    brightnessAdjusted = true;
                }
                // Unregistering first keeps a single listener registration across resumes. The
                // rate 3 equals SENSOR_DELAY_NORMAL.
                if (sensorRegistered) {
                    this.unregisterProximitySensor();
                }
                ProximitySensorHelper.reset();
                sensorManager.registerListener(proximityListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 3);
                sensorRegistered = true;
            }
        } catch (Exception e) {

        }
    }

    private void unregisterProximitySensor() {
        try {
            if(sensorManager != null){
                sensorManager.unregisterListener(proximityListener);
            }
        } catch (Exception e) {

        }
        sensorRegistered = false;
        //还原为通话前的亮度
        if (brightnessAdjusted) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = savedBrightness;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void finish() {
        if (callManager != null) {
            callManager.clearHandler();
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //开启传感器监听手机与脸部的距离
        registerProximitySensor();
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            unregisterProximitySensor();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        this.releaseWakeLock();
        // onStop normally unregisters already, and this covers a destroy while the listener is
        // still registered.
        if (sensorRegistered) {
            this.unregisterProximitySensor();
        }
        super.onDestroy();
    }
}
