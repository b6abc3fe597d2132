package com.torleto.client.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.constant.UserSession;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.CallControlBtn;
import com.torleto.client.widget.SuspensionBall.AudioSuspensionBallService;
import com.torleto.client.widget.SuspensionBall.VideoSuspensionBallService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.CallEndpoints;
import backend.SocialEndpoints;

/**
 * The calls' tests: a phone signed in and on its main tabs (IM online), users on the backend to
 * call and be called by, and the call screen's controls as a finger uses them.
 */
public final class CallPhone {
    public final AppDriver app;
    public final JSONObject me;

    private CallPhone(AppDriver app, JSONObject me) {
        this.app = app;
        this.me = me;
    }

    /** A signed-in man with coins on his balance, on the main tabs. */
    public static CallPhone start(double coins) {
        JSONObject me = Accounts.signedIn();
        SocialEndpoints.signedIn(me.getLongValue("uid"), java.time.LocalDate.now());   // the coins hold the day's reward
        me.put("goldBean", coins);
        AppDriver.idle();   // drops a connection Umeng's threads bound with no component name
        AppDriver app = AppDriver.launch();
        long uid = me.getLongValue("uid");
        assertTrue(app.screen(), app.waitUntil(() -> UserSession.userId == uid && app.top() instanceof MainTabUI
                && NIMClient.getStatus() == StatusCode.LOGINED && AppDriver.loginSettled(), 15000));
        // the app has loaded my profile and my wallet
        assertTrue(app.waitUntil(() -> UserSession.getUserProfile(false) != null
                && ChatCache.getInstance().loadUser(uid, false) != null && ChatCache.getInstance().loadUser(uid, false).memberType == 1, 10000));
        app.run(500);
        return new CallPhone(app, me);
    }

    /**
     * A registered woman with her picture (served whole: a picture that isn't there leaves its
     * answer unread, and the JVM's keep-alive cleaner, draining it, can crash into the app's crash
     * handler), whose voice and video minutes cost the given coins.
     */
    public static JSONObject peer(int voicePrice, int videoPrice) throws Exception {
        JSONObject peer = Accounts.registered(2, "Lily");
        byte[] picture = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/icon.png"));
        Backend.get().on("/files/lily.png", req -> picture);
        peer.put("headerUrl", "https://" + Backend.get().host() + "/files/lily.png?v=1");   // sizes asked for go in the query
        peer.put("talkVoiceStatus", 0);
        peer.put("talkVoiceMoney", voicePrice);
        peer.put("talkVideoMoney", videoPrice);
        return peer;
    }

    /** The peer calls this phone (the backend opens the call, AVChat rings); the call screen shows with her name. */
    public UiCallChatMain ringFrom(JSONObject peer, boolean video, boolean iPay) throws Exception {
        CallEndpoints.get().placeCall(peer.getLongValue("uid"), me.getLongValue("uid"), video, iPay);
        UiCallChatMain screen = app.waitFor(UiCallChatMain.class, 10000);
        assertNotNull(app.screen(), screen);
        assertTrue(app.texts(), app.waitUntil(() -> app.texts().contains(peer.getString("nickName")), 10000));
        return screen;
    }

    /** The open call with the peer on AVChat (ringing or talking), or null. */
    public static AVChatData avCall(JSONObject peer) {
        return AVChatManager.getInstance().findCall(peer.getString("uid"));
    }

    /** The call of the backend between this phone and the peer, newest. */
    public JSONObject serverCall(JSONObject peer) {
        JSONObject found = null;
        for (JSONObject c : CallEndpoints.get().calls.values()) {
            if (c.getLongValue("caller") == peer.getLongValue("uid") || c.getLongValue("callee") == peer.getLongValue("uid")) {
                if (found == null || c.getLongValue("id") > found.getLongValue("id")) {
                    found = c;
                }
            }
        }
        return found;
    }

    /**
     * Both sides talk on for the seconds: the app's clock goes on, and the server (which keeps the
     * wall clock) has the connected call start that much earlier.
     */
    public void talk(JSONObject call, int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        call.put("connectedAt", call.getLongValue("connectedAt") - seconds * 1000L);
        app.run(500);
    }

    /** A finger taps the view (a call control reacts to the touch on its icon). */
    public void tap(int id) {
        View v = app.top().findViewById(id);
        View target = v instanceof CallControlBtn ? ((ViewGroup) v).getChildAt(0) : v;
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        app.run(300);
    }

    /** The system creates the app's floating ball service (of a voice or a video call) when the app binds it. */
    public static void ballServiceBindable(boolean video) {
        Application a = RuntimeEnvironment.getApplication();
        Service service = video ? Robolectric.buildService(VideoSuspensionBallService.class).create().get()
                : Robolectric.buildService(AudioSuspensionBallService.class).create().get();
        shadowOf(a).setComponentNameAndServiceForBindServiceForIntent(new Intent(a, service.getClass()),
                new ComponentName(a, service.getClass()), service.onBind(null));
    }

    /** The windows shown over other apps (the floating ball). */
    public static List<View> overlays() {
        List<View> views = new ArrayList<>();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(v);
            }
        }
        return views;
    }

    /** The app's task goes to the back (moveTaskToBack): its screen stops. */
    public static void toBackground(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
    }

    /** The screen that was at the back comes to the front again (FLAG_ACTIVITY_REORDER_TO_FRONT). */
    public static void toFront(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    /** The dialog of the class that shows on the screen (another may have shown after it), or null. */
    public static <T extends Dialog> T showing(Class<T> cls) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(d) && d.isShowing()) {
                return cls.cast(d);
            }
        }
        return null;
    }

    /** The text of the last toast the app showed. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return "";
        }
        if (toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        StringBuilder sb = new StringBuilder();
        collect(toast.getView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Waits until the call is over on this phone. */
    public boolean callEnded() {
        return app.waitUntil(CallManager::isCallEnded, 10000);
    }
}
