package com.torleto.platform.tools;

import android.content.Context;
import android.media.AudioManager;

import com.torleto.platform.PlatformContext;

/**
 * 通话音频: the device's audio profile during a call. Routes as RingtonePlayer.setRoute: 1 the
 * speaker (unless a wired headset is on), 2 the earpiece, 0 back to normal.
 */
public class CallAudioManager {
    private static CallAudioManager instance;

    public static synchronized CallAudioManager getInstance() {
        if (instance == null) {
            instance = new CallAudioManager();
        }
        return instance;
    }

    private AudioManager audioManager() {
        return (AudioManager) PlatformContext.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioRoute(int route) {
        AudioManager audioManager = audioManager();
        if (audioManager == null) {
            return;
        }
        boolean headset = audioManager.isWiredHeadsetOn();
        switch (route) {
            case 1:
                audioManager.setSpeakerphoneOn(!headset);
                audioManager.setMode(headset ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
                break;
            case 2:
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                break;
            default:
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(headset ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                break;
        }
    }

    /** An incoming call rings out loud. */
    public void applyRingAudio() {
        setAudioRoute(1);
        NotificationHelper.getCallController().startRinging();
    }

    /** A call in progress: the ring stops, and the sound goes to the earpiece. */
    public void applyCallAudio() {
        NotificationHelper.getCallController().stop();
        setAudioRoute(2);
    }
}
