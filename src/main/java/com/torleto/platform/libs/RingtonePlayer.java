/*
 * Plays one audio source through a MediaPlayer that is rebuilt from stored settings each time it
 * is prepared. Source, volume, looping and stream type live in fields so preparePlayer can reapply
 * them to each new player. createWithStreamType sets routing, then stream type, then the URI,
 * which prepares. startPlayback prepares on demand, and stopPlayback releases and clears the
 * player, so the next play prepares again.
 */
package com.torleto.platform.libs;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.torleto.platform.tools.AppLogs;

import java.io.FileDescriptor;
import java.io.IOException;

public class RingtonePlayer {
	
    public interface Callback {

    }
    
	private static String logTag = "Ringtone_";
	
    private Context context;
    private AudioManager audioManager;
    private MediaPlayer player;
    private boolean looping = false;
    /**
     * -1 marks an unset volume that preparePlayer skips; the constructor sets both channels to
     * 1.0.
     */
    private float leftVolume = -1.0f;
    private float rightVolume = -1.0f;
    private int streamType = AudioManager.STREAM_RING;
	Handler handler = null;
	Runnable startAction = null;
	Callback callback = null;

	private Uri uri;
	private String path;
	private FileDescriptor fileDescriptor;
	private AssetFileDescriptor assetDescriptor;

	public RingtonePlayer(Context ctx) {
		this.context = ctx;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		resetVolume();
	}

	public void setStreamType(int type) {
		streamType = type;
		if (player != null) {
			// The player is rebuilt because the stream type is only applied in preparePlayer,
			// before prepare().
			try {
				preparePlayer();
			} catch (IOException err) {
				AppLogs.logAtLevelWithThrowable(Log.WARN, logTag,
						"Couldn't set the stream type", err);
			}
		}
	}
	
	void resetVolume() {
		leftVolume = 1.0f;
		rightVolume = leftVolume;
		setVolume(leftVolume, rightVolume);
	}
	
	private void preparePlayer() throws IOException {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		// The first source present wins: URI, then file descriptor, then a non-empty path, then
		// asset descriptor.
		if (uri != null) {
			player.setDataSource(context, uri);
		}
		else if (fileDescriptor != null) {
			player.setDataSource(fileDescriptor);
		} else if (path != null && !"".equals(path)) {
			player.setDataSource(path);
		} else if (assetDescriptor != null) {
			// A negative declared length means the asset runs to the end of its file, so the whole
			// descriptor is used.
			if (assetDescriptor.getDeclaredLength() < 0) {
				player.setDataSource(assetDescriptor.getFileDescriptor());
			} else {
				player.setDataSource(assetDescriptor.getFileDescriptor(),
						assetDescriptor.getStartOffset(),
						assetDescriptor.getDeclaredLength());
			}
		} else {
			throw new IOException("No data source set.");
		}
		if ((leftVolume > -1) && (rightVolume > -1)) {
			player.setVolume(leftVolume, rightVolume);
		}
		try {
			player.setAudioStreamType(streamType);
			player.setLooping(looping);
			player.prepare();
		} catch (Exception e) {
			// A failed setup or prepare calls stopPlayback to discard the player before rethrowing
			// as IOException.
			stopPlayback();
			throw new IOException(e.fillInStackTrace());
		}
	}
	
	public void setSourceUri(Uri aRingtoneUri) throws IOException {
		uri = aRingtoneUri;
		preparePlayer();
	}
	
	public void play() {
		startPlayback(false);
	}
	
	public void startPlayback(boolean checkSilent) {
		if (player == null) {
			try {
				preparePlayer();
			} catch (Exception ex) {
				AppLogs.logAtLevelWithThrowable(Log.ERROR, logTag, "play() caught ", ex);
				player = null;
			}
		}
		if (player != null) {
			// With checkSilent, a zero volume on the chosen stream skips start, leaving the
			// prepared player idle.
			if (checkSilent && audioManager.getStreamVolume(streamType) == 0) {
				return;
			}
			player.start();
			if ((this.startAction != null) && (this.handler != null)) {
				this.handler.post(startAction);
			}
		}
	}
	
	public void stopPlayback() {
		if (player != null) {
			try {
				// The player is stopped, reset and released in that order, then cleared;
				// exceptions are swallowed.
				player.stop();
				player.reset();
				player.release();
				player = null;
			} catch (Exception ex) {
			}
		}
	}
	
	public boolean isPlaying() {
		return (player != null) && (player.isPlaying());
	}
	
	public void setLooping(boolean loop) {
		looping = loop;
		if (player != null) {
			player.setLooping(looping);
		}
	}
	
	public void setVolume(float leftVol, float rightVol) {
		leftVolume = leftVol;
		rightVolume = rightVol;
		if (player != null) {
			player.setVolume(leftVolume, rightVolume);
		}
	}
	
	public static RingtonePlayer create(Context ctx, Uri uri) {
		return createWithStreamType(ctx, uri, -1);
    }
	
	/**
	 * numTimes is used as a stream type, and a negative value keeps STREAM_RING. Any failure,
	 * including a URI that cannot be prepared, is logged and returns null.
	 */
	public static RingtonePlayer createWithStreamType(Context context, Uri uri, int numTimes) {
        RingtonePlayer ringtone;
        try {
        	ringtone = new RingtonePlayer(context);
        	ringtone.setRoute(0);
        	if(numTimes>=0) {
        		ringtone.setStreamType(numTimes);
        	}
        	ringtone.setSourceUri(uri);
        }
        catch (Exception e) {
        	AppLogs.logAtLevel(Log.ERROR, logTag, "Failed to open ringtone " + uri);
        	return null;
        }

        return ringtone;
    }
	
    /**
     * Changes device-wide AudioManager state. Case 1 uses the speaker in call mode unless a wired
     * headset is on. Case 2 forces communication mode without the speaker. Case 0 and any other
     * value pick communication mode with a headset and normal mode without one.
     */
    public void setRoute(int numTimes) {
		if (this.audioManager != null) {
			switch (numTimes) {
			case 1:
				if (audioManager.isWiredHeadsetOn()) {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				} else {
					audioManager.setSpeakerphoneOn(true);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
				}
				break;
			case 2:
				audioManager.setSpeakerphoneOn(false);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				break;
			case 0:
			default:
				if (audioManager.isWiredHeadsetOn()) {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				} else {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
				break;
			}
		}
	}
    

}
