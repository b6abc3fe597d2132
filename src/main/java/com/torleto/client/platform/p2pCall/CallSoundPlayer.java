/*
 * Plays call sounds and incoming-call vibration. startVibrateAndRing reads the user setting flags
 * and the ringer mode, then may start a vibration pattern and picks a sound state: 9 for the
 * system ringtone, 8 for the bundled ring. playRingtone maps states 1 to 11 to a sound, a looping
 * mode, a stream type and a volume. Before creating the new RingtonePlayer it stops the previous
 * one, so at most one player is held at a time. stop and stopVibrator release what these methods
 * started, through the shared player and vibrator fields.
 */
package com.torleto.client.platform.p2pCall;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.torleto.client.storage.UserSettingsDao;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.RingtonePlayer;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.NotificationHelper;

public class CallSoundPlayer {
    private Context context;
    public CallSoundPlayer( Context context) {
        this.context = context;

    }
    RingtonePlayer player;
    Vibrator vibrator;

    /**
     * Cleared by playRingtone and stop.
     */
    public boolean active = false;
    boolean looping = false;

    private Object lock = new Object();

    public void startRinging() {
        startVibrateAndRing(true);
    }

    /**
     * Returns at once when flag 10 is off. Otherwise it cancels any running vibration first, so
     * the pattern below starts fresh.
     */
    public void startVibrateAndRing(boolean ring) {
        if (!UserSettingsDao.isFlag10()) return;
            stopVibrator();
            boolean notifyEnabled = UserSettingsDao.isFlag2();
            boolean lSound = UserSettingsDao.isFlag8();

            int playRingtone = 0;// 0: disable, 1: ringtone, 2: sound

            // Follows the ringer mode: silent plays nothing, vibrate only vibrates without the
            // system ringtone, and normal plays the system ringtone without vibrating.
            if (notifyEnabled && lSound && UserSettingsDao.getFlag5()) {

                switch (NotificationHelper.getInstance().getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        playRingtone = 0;
                        break;

                    case AudioManager.RINGER_MODE_VIBRATE:
                        playRingtone = 0;
                        try {
                            if (vibrator == null)
                                vibrator = (Vibrator) PlatformContext.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                            // The pattern waits 700 ms, vibrates 1000 ms, pauses 700 ms and
                            // vibrates 1000 ms. Repeat index 0 loops it until stopVibrator cancels
                            // it.
                            if (vibrator != null)
                                vibrator.vibrate(new long[]{700, 1000, 700, 1000}, 0);
                        }
                        catch (Exception e) {
                        }

                        break;

                    case AudioManager.RINGER_MODE_NORMAL:
                        playRingtone = 1;
                        break;
                }
            }
            else {
                // Without flag 5 the ringer mode is ignored. Notification plus sound gives the
                // bundled ring, and vibration depends only on notification plus flag 9.
                if (notifyEnabled && lSound) playRingtone = 2;

                if (notifyEnabled && UserSettingsDao.isFlag9()) {
                    try {
                        if (vibrator == null)
                            vibrator = (Vibrator) PlatformContext.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null)
                            vibrator.vibrate(new long[]{700, 1000, 700, 1000}, 0);

                    }
                    catch (Exception e) {
                    }

                }
            }

            // A value of 1 maps to state 9 (the system ringtone) and 2 maps to state 8 (the
            // bundled ring).
            if (playRingtone > 0)
                playCallState(playRingtone == 1 ? 9 : 8);
    }

    public void playCallState(int state) {
        playRingtone(state);
    }

    /**
     * An unknown state still stops the old player before returning, so the call ends in silence.
     */
    private void playRingtone(int state) {

        int ringtone = 0;

        active = false;
        looping = false;
        if (player != null) {

            try {
                        player.stopPlayback();
                        player = null;

            } catch (Exception e) {
                AppLogs.logException(e);
            }
        }

        switch (state) {
            case 1:
                looping = true;
                ringtone = R.raw.ringback;
                break;

            case 2:
                ringtone = R.raw.call_ended;
                break;

            case 3:
                ringtone = R.raw.call_started;
                break;

            case 4:
                ringtone = R.raw.busy;
                break;

            case 5:
                ringtone = R.raw.nothing;
                break;

            case 6:
                ringtone = R.raw.callunable;
                break;

            case 7:
                ringtone = R.raw.network;
                break;

            case 8:
                ringtone = R.raw.ring;
                looping = true;
                break;
            case 9:
                // system default ringtone type
                looping = true;
                // Passed to RingtoneManager.getDefaultUri, where 1 equals
                // RingtoneManager.TYPE_RINGTONE.
                ringtone = 1;
                break;

            case 10:
                ringtone = R.raw.turth_wait;
                looping = true;
                break;

            case 11:
                ringtone = R.raw.call_started;
                break;

            default:
                return ;
        }

        try {
            // Zero is AudioManager.STREAM_VOICE_CALL, used for every state except 1 and 10 (music)
            // and 8 (ring).
            int streamType = 0;
            if (state == 10 || state == 1)
                streamType = AudioManager.STREAM_MUSIC;
            else if (state == 8)
                streamType = AudioManager.STREAM_RING;

            player = RingtonePlayer.createWithStreamType( context,
                    state == 9 ?
                            RingtoneManager.getDefaultUri(ringtone):
                            NotificationHelper.getResourceUri(ringtone), streamType);

            player.setLooping(looping);

            // State 11 plays the same sound as state 3, but muted. State 10 gets volume 4, and
            // state 8 keeps the player's default.
            if (state == 11)
                player.setVolume(0f, 0f);
            else if (state == 10 || state == 8) {
                if (state == 10)
                    player.setVolume(4f, 4f);
            }

            player.play();

        } catch (Exception e) {
            // stop also cancels any vibration started alongside the sound.
            stop();
            AppLogs.logException(e);
            return;
        }
    }

    /**
     * Unlike playRingtone, this keeps the player reference after stopping it, so setVolume still
     * reaches it.
     */
    public void stop() {
        active = false;
        try {
            if (player != null)
                player.stopPlayback();

        } catch (Exception ignored) {
        }

        stopVibrator();
    }

    /**
     * Dropping the reference makes the next vibration fetch the service again.
     */
    void stopVibrator() {
        try {
            if (vibrator != null) {
                try {
                    vibrator.cancel();

                }
                catch (Exception e) {
                }

                vibrator = null;
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Does nothing while no player exists.
     */
    public void setVolume(int type) {
        if (player != null)
            player.setRoute(type);
    }

}
