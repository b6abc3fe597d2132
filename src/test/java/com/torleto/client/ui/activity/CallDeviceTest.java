/*
 * Checks what the call screen does to the phone itself, using Robolectric shadows: a wake lock
 * held from the ringing until the screen is destroyed, a proximity sensor listener that covers and
 * darkens the screen near the ear, and a ring tone and vibration chosen by the stored notification
 * flags and stopped on answer. Each test sets up its sensor, media player hook or flags before the
 * call rings, since the screen picks them up when it starts, and ends the call with the refuse
 * button.
 */
package com.torleto.client.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.raldedor.packet.R;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.platform.tools.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The call screen keeps the phone awake, darkens at the ear, and rings and vibrates. */
@RunWith(RobolectricTestRunner.class)
public class CallDeviceTest {

    @Test
    public void aVoiceCallKeepsTheScreenAwakeAndCoversItAtTheEar() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        // The proximity sensor is added before the call rings so the screen has one to listen to.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);

        UiCallChatMain screen = phone.ringFrom(peer, false, false);
        // The latest wake lock is the one the ringing screen took; it is held already before the
        // call is answered.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        phone.tap(R.id.callchat_btn_accpet);
        assertTrue(phone.app.waitUntil(() -> AVChatManager.getInstance().isTalking(CallPhone.avCall(peer).getChatId()), 10000));

        View cover = screen.findViewById(R.id.ui_view_calling_back_view);
        // A reading of 0 counts as near: the cover shows and the window's brightness drops to 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(0f, screen.getWindow().getAttributes().screenBrightness, 0f);
        // A reading of 5 counts as far: the cover hides and the brightness is no longer 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertEquals(View.GONE, cover.getVisibility());
        assertTrue(screen.getWindow().getAttributes().screenBrightness != 0f);

        phone.tap(R.id.callchat_btn_refuse);
        // After refusing, the test waits for the screen's destruction, then expects the lock
        // released and no sensor listener left.
        assertTrue(phone.app.waitUntil(screen::isDestroyed, 10000));
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void anIncomingCallRingsAndVibratesAsTheSettingsSayUntilAnswered() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        // The hook goes in before the ring, so the ring's player is caught when it is made.
        List<ShadowMediaPlayer> players = playersOfSounds();
        alerts(true);

        phone.ringFrom(peer, false, false);
        // The ring is the last player made.
        ShadowMediaPlayer ring = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());
        // The player plays the ring resource, through the URI NotificationHelper builds for it.
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), NotificationHelper.getResourceUri(com.torleto.jtycore.R.raw.ring)),
                ring.getDataSource());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{700, 1000, 700, 1000}, shadowOf(vibrator).getPattern());

        phone.tap(R.id.callchat_btn_accpet);
        // Answering cancels the vibration and takes the ring player out of its started state.
        assertTrue(shadowOf(vibrator).isCancelled());
        assertTrue(ring.getState() != ShadowMediaPlayer.State.STARTED);
        phone.tap(R.id.callchat_btn_refuse);
    }

    @Test
    public void withCallAlertsOffNothingRingsOrVibrates() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        List<ShadowMediaPlayer> players = playersOfSounds();
        alerts(false);

        phone.ringFrom(peer, false, false);
        // With call alerts off, no player is made at all.
        assertTrue(players.isEmpty());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        phone.tap(R.id.callchat_btn_refuse);
    }

    /** The notification settings as the settings page stores them: sound and vibration on, call alerts on or off. */
    private static void alerts(boolean on) {
        // Only flag 10 follows the argument; the other four stay fixed, so the two tests differ in
        // the call alert alone.
        UserSettingsDao.setFlag2(true);
        UserSettingsDao.setFlag8(true);
        UserSettingsDao.setFlag9(true);
        UserSettingsDao.setFlag5(false);
        UserSettingsDao.setFlag10(on);
    }

    /** Every sound the app plays from now on; the phone can play them all. */
    private static List<ShadowMediaPlayer> playersOfSounds() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports 3000 ms of media and no preparing delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The create listener adds each new player's shadow to the list; a later call sets a new
        // listener and a new list.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        return players;
    }
}
