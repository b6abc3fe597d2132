/*
 * Each test drives a call into the talking state through CallPhone, leaves the call screen, and
 * checks the floating window the app adds over other apps. After answering, each test sets the
 * overlay permission and registers a bindable ball service (audio or video) before it leaves the
 * screen. Leaving is played as pause and stop on the screen, and coming back as restart, start and
 * resume on the same instance. Each test ends with a tap on callchat_btn_refuse, which also hangs
 * up a call that is already talking (IncomingCallTest relies on this too).
 */
package com.torleto.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.raldedor.packet.R;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.platform.p2pCall.bridge.CallChatSurfaceViewRenderer;
import com.torleto.client.ui.activity.callchat.AudioCallChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Leaving the call screen shows the floating ball; tapping it brings the screen back. */
@RunWith(RobolectricTestRunner.class)
public class FloatingBallTest {

    /**
     * Rings with iPay false, so the zero-coin phones these tests start can answer without a
     * recharge dialog. It then taps answer and waits up to ten seconds for AVChat to report the
     * chat talking. The returned screen is the instance the tests later press back on, stop and
     * resume.
     */
    private static UiCallChatMain talking(CallPhone phone, JSONObject peer, boolean video) throws Exception {
        UiCallChatMain screen = phone.ringFrom(peer, video, false);
        phone.tap(R.id.callchat_btn_accpet);
        assertTrue(phone.app.waitUntil(() -> AVChatManager.getInstance().isTalking(CallPhone.avCall(peer).getChatId()), 10000));
        return screen;
    }

    @Test
    public void backTwiceShowsTheBallAndTappingItBringsTheCallBack() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        UiCallChatMain screen = talking(phone, peer, false);
        // The permission and the service are set only after answering and before leaving. The last
        // test shows that without the permission the switch button asks for it and adds no ball.
        ShadowSettings.setCanDrawOverlays(true);
        CallPhone.ballServiceBindable(false);

        // The first back press only warns with a toast and adds no overlay yet; only the second
        // press leaves the call screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to keep the call in a small window", CallPhone.toast().trim());
        assertTrue(CallPhone.overlays().isEmpty());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 1500 ms lets whatever the second press posted run before the screen is stopped.
        phone.app.run(1500);
        // The screen is paused and stopped the way moveTaskToBack would do it, and only then is
        // the ball counted.
        CallPhone.toBackground(screen);
        assertEquals(1, CallPhone.overlays().size());
        View ball = CallPhone.overlays().get(0);

        // A down and an up at the same point 10 ms apart make a tap, not a drag. The ball answers
        // with an intent, read from the shadow application's started activities.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UiCallChatMain.class.getName(), back.getComponent().getClassName());
        // REORDER_TO_FRONT asks for the existing call screen instance rather than a new one.
        // Robolectric does not act on the intent, so toFront replays restart, start and resume on
        // that same screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        CallPhone.toFront(screen);
        phone.app.run(500);

        assertTrue(CallPhone.overlays().isEmpty());
        // The class-name prefix also matches nested and anonymous classes of AudioCallChat
        // (AudioCallChat$1 and so on). No connection from any of them may still be bound once the
        // screen is back.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .noneMatch(c -> c.getClass().getName().startsWith(AudioCallChat.class.getName())));
        // The call stays connected through the whole round trip, and the talking controls are
        // visible again.
        assertTrue(CallManager.getOrCreate(false).isConnected());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.callchat_btn_mute).getVisibility());
        phone.tap(R.id.callchat_btn_refuse);
    }

    /**
     * With the switch button, the call screen is left without the back-press warning. The video
     * ball's first child is a CallChatSurfaceViewRenderer, the view that draws the peer's video
     * over other apps.
     */
    @Test
    public void aVideoCallLeftWithTheSwitchButtonShowsThePeersPictureOverOtherApps() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        UiCallChatMain screen = talking(phone, peer, true);
        ShadowSettings.setCanDrawOverlays(true);
        CallPhone.ballServiceBindable(true);

        screen.findViewById(R.id.callchat_btn_switch_ui).performClick();
        phone.app.run(500);
        CallPhone.toBackground(screen);
        assertEquals(1, CallPhone.overlays().size());
        assertTrue(((ViewGroup) CallPhone.overlays().get(0)).getChildAt(0) instanceof CallChatSurfaceViewRenderer);
        CallPhone.toFront(screen);
        phone.app.run(500);
        assertTrue(CallPhone.overlays().isEmpty());
        assertTrue(CallManager.getOrCreate(false).isConnected());
        phone.tap(R.id.callchat_btn_refuse);
    }

    /**
     * The pictures are swapped before leaving, so the return must keep the swapped layout. After
     * the tap on callchat_btn_speak, the small window (hers) stays visible and the large one
     * (mine) is gone.
     */
    @Test
    public void backFromTheVideoBallTheCameraOffStillHidesMyOwnPictureAndLeavesHers() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        UiCallChatMain screen = talking(phone, peer, true);
        ShadowSettings.setCanDrawOverlays(true);
        CallPhone.ballServiceBindable(true);
        phone.tap(R.id.small_size_preview);   // my picture goes to the small window, hers to the large one

        screen.findViewById(R.id.callchat_btn_switch_ui).performClick();
        phone.app.run(500);
        CallPhone.toBackground(screen);
        CallPhone.toFront(screen);
        phone.app.run(500);   // back: her picture in the small window, mine in the large one

        View small = screen.findViewById(R.id.small_size_preview);
        View large = screen.findViewById(R.id.large_size_preview);
        phone.tap(R.id.callchat_btn_speak);
        assertEquals(View.VISIBLE, small.getVisibility());
        assertEquals(View.GONE, large.getVisibility());
        phone.tap(R.id.callchat_btn_refuse);
    }

    @Test
    public void draggingTheVideoBallLeftMovesItAndKeepsItShown() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        UiCallChatMain screen = talking(phone, peer, true);
        ShadowSettings.setCanDrawOverlays(true);
        CallPhone.ballServiceBindable(true);

        screen.findViewById(R.id.callchat_btn_switch_ui).performClick();
        phone.app.run(500);
        CallPhone.toBackground(screen);
        View ball = CallPhone.overlays().get(0);
        // The ball window's x before the drag, read from its WindowManager.LayoutParams.
        int x = ((WindowManager.LayoutParams) ball.getLayoutParams()).x;
        // Down at x 60, move to x 40, up at x 40 over 100 ms: a 20 px drag to the left, long
        // enough not to count as a tap.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 60, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 40, 60, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 40, 60, 0));
        phone.app.run(500);

        assertEquals(1, CallPhone.overlays().size());
        // The window moves by exactly the finger's distance: if x started at 300 it must now be
        // 280. The ball must also still be the only overlay.
        assertEquals(x - 20, ((WindowManager.LayoutParams) CallPhone.overlays().get(0).getLayoutParams()).x);
        // The screen is brought back before hanging up, because tap looks up the control on
        // app.top().
        CallPhone.toFront(screen);
        phone.app.run(500);
        phone.tap(R.id.callchat_btn_refuse);
    }

    /**
     * Without the permission, the switch button shows a toast and starts the system
     * overlay-permission settings. It adds no ball and leaves the call running.
     */
    @Test
    public void withoutTheOverlayPermissionTheSwitchButtonAsksForIt() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        talking(phone, peer, false);
        // The permission is denied only after answering, so the missing permission is met by the
        // switch button and not by the answer.
        ShadowSettings.setCanDrawOverlays(false);

        phone.app.top().findViewById(R.id.callchat_btn_switch_ui).performClick();
        assertEquals("Please allow the app to show over other apps", CallPhone.toast().trim());
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertTrue(CallPhone.overlays().isEmpty());
        assertFalse(CallManager.isCallEnded());
        phone.tap(R.id.callchat_btn_refuse);
    }
}
