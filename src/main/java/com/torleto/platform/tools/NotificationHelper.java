/*
 * Singleton that plays short notification sounds and vibrations and keeps a lazily created call
 * sound player. playSound first reads the ringer mode. In vibrate mode, unless audioType is 4 or
 * 5, it only vibrates; otherwise it builds a RingtonePlayer for the sound type and then plays it,
 * vibrates, or both, according to audioType. The Vibrator is fetched on first use and dropped by
 * stopSound, so the next use fetches it again.
 */
package com.torleto.platform.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.torleto.client.platform.p2pCall.CallSoundPlayer;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.RingtonePlayer;

public class NotificationHelper {
    /**
     * Created when the class loads. The constructor reads PlatformContext's application, so that
     * application must already be available at that moment.
     */
    static private NotificationHelper instance = new NotificationHelper();
    private Object lock = new Object();

    AudioManager audioManager = null;
    Vibrator vibrator = null;
    CallSoundPlayer callController = null;
    RingtonePlayer player = null;
    /**
     * -1 until the first playSound stores the current mode.
     */
    int ringerMode = -1;

    private NotificationHelper()
    {
        audioManager = (AudioManager)PlatformContext.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    public static Uri getResourceUri(int resId){
        // Builds an android.resource URI from the package name and the numeric resource id.
        Uri uri = Uri.parse("android.resource://" + PlatformContext.getApplication().getPackageName() + "/" + resId);
        return uri;
    }

    public static NotificationHelper getInstance()
    {
        if(instance == null)
        {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public int getRingerMode(){
        // 2 is AudioManager.RINGER_MODE_NORMAL, the answer when no AudioManager was obtained.
        int ringerMode = 2;
        if(audioManager != null) {
            ringerMode = audioManager.getRingerMode();
        }
        return ringerMode;
    }

    public void stopVibrate()
    {
        if(vibrator == null) {
            vibrator = (Vibrator) PlatformContext.getApplication().getSystemService(PlatformContext.getApplication().VIBRATOR_SERVICE);
        }
        if(vibrator == null) return;
        vibrator.cancel();
    }

    /**
     * Parameters follow Vibrator.vibrate(long[], int). The pattern alternates off and on durations
     * in milliseconds, and i is the repeat index, with -1 meaning no repeat.
     */
    public void vibrate(long[] loop, int i)
    {
        if(vibrator == null) {
            vibrator = (Vibrator) PlatformContext.getApplication().getSystemService(PlatformContext.getApplication().VIBRATOR_SERVICE);
        }
        if(vibrator == null) return;
        vibrator.vibrate(loop, i);
    }

    public void playSoundDefault(int type)
    {
        playSound(type, 1);
    }

    public void playSound(int type, int audioType)
    {
        ringerMode = audioManager.getRingerMode();
        // audioType 4 and 5 bypass vibrate mode and still play sound.
        if(audioType != 5 && audioType != 4 && ringerMode == AudioManager.RINGER_MODE_VIBRATE)
        {
            try
            {
                // In vibrate mode, type 2 produces neither sound nor vibration.
                if(ringerMode == AudioManager.RINGER_MODE_VIBRATE && type == 2) return;

                if(vibrator == null) {
                    vibrator = (Vibrator) PlatformContext.getApplication().getSystemService(PlatformContext.getApplication().VIBRATOR_SERVICE);
                }
                if(vibrator == null) return;
                // Every type uses the same pattern: wait 700 ms, then vibrate for 1000 ms, once.
                switch(type) {
                    case 0:
                        vibrator.vibrate(new long[]{700,1000},-1);
                        break;
                    case 1:
                        vibrator.vibrate(new long[]{700,1000},-1);
                        break;
                    default:
                        vibrator.vibrate(new long[]{700,1000},-1);
                        break;
                }
            }catch (Exception e) {

            }
            return;
        }
        try
        {
            // A sound that is still playing wins: the new request returns without sound or
            // vibration. A finished player is stopped and dropped first.
            if(player != null)
            {
                try
                {
                    if (player.isPlaying()) return;    //若我们先前正在播放声音
                    player.stopPlayback();
                    player = null;
                }
                catch(Exception exp)
                {
                }
            }
            // Types outside 0 to 7 create no player.
            switch(type) {
                case 0:
                    player = RingtonePlayer.create(PlatformContext.getApplication(), getResourceUri(R.raw.msg_recv));
                    break;
                case 1:
                    player = RingtonePlayer.create(PlatformContext.getApplication(), getResourceUri(R.raw.push_message));
                    break;
                case 2: {
                    player = RingtonePlayer.create(PlatformContext.getApplication(), getResourceUri(R.raw.msg));
                    break;
                }
                case 3:
                    player = RingtonePlayer.create(PlatformContext.getApplication(), getResourceUri(R.raw.play_completed));
                    break;
                case 4:
                    player = RingtonePlayer.create(PlatformContext.getApplication(), getResourceUri(R.raw.gift_receive));
                    break;
                case 5: {
                    player = RingtonePlayer.create(PlatformContext.getApplication(), getResourceUri(R.raw.gift_send));
                    break;
                }
                case 6: {
                    // Type 6 plays the system default notification sound rather than a bundled
                    // one.
                    player = RingtonePlayer.create(PlatformContext.getApplication(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    break;
                }
                case 7: {
                    // Only type 7 names the music stream explicitly.
                    player = RingtonePlayer.createWithStreamType(PlatformContext.getApplication(), getResourceUri(R.raw.turth_sund_tip), AudioManager.STREAM_MUSIC);
                    break;
                }
                default:
                    break;
            }
            if(player == null) return;
            if(player != null) {
                if (player.isPlaying()) return;    //若我们先前正在播放声音
                // audioType selects the outputs: 1 and 4 give sound only, 2 gives vibration only,
                // and 3 and 5 give both. For example, normal ringer mode with type 0 and audioType
                // 3 plays msg_recv and vibrates for 100 ms after a 700 ms pause.
                if(audioType == 1 || audioType == 3 || audioType == 4 || audioType == 5)
                    player.play();
                if(audioType == 2 || audioType == 3 || audioType == 5) {
                    if(vibrator == null) {
                        vibrator = (Vibrator) PlatformContext.getApplication().getSystemService(PlatformContext.getApplication().VIBRATOR_SERVICE);
                    }
                    if (vibrator != null) {
                        vibrator.vibrate(new long[]{700, 100}, -1);
                    }
                }
            }
        }
        catch(Exception exp)
        {
            // Unexpected errors are only logged, and only while a user is logged in.
            AppLogs.logException(exp);
        }
    }
    public void stopSound()
    {
        try {
            // The player reference is kept after stopping; the next playSound drops it.
            if(player != null && player.isPlaying())
            {
                player.stopPlayback();
            }

            if(vibrator != null) {
                try {
                    vibrator.cancel();
                }catch (Exception e){

                }
                // Dropping the Vibrator makes the next vibrate or playSound fetch it again.
                vibrator = null;
            }
        }
        catch(Exception e)
        {
        }
    }

    public static CallSoundPlayer getCallController()
    {
        // Created on the singleton at the first request and reused afterwards.
        if(getInstance().callController == null)
            getInstance().callController = new CallSoundPlayer(PlatformContext.getApplication());
        return getInstance().callController;
    }

    public void endCall(boolean clear)
    {
        // Does nothing when no controller was ever created. clear drops the controller, so the
        // next getCallController builds a fresh one.
        if(callController != null)
        {
            callController.playCallState(2);
            if(clear) callController = null;
        }
    }
}
