/*
 * Wraps the NIM AudioPlayer for one source and turns its callbacks into integer states for a
 * PlaybackListener: 0 then 1 on prepare, 2 on completion, 3 on interrupt, 4 on error, plus
 * progress values. Callers set the source and listener, call prepare, then start on earpiece or
 * speaker. SoundPlayer builds one engine per playback and reads these states. Engines not marked
 * useEarpiece pause the shared SoundPlayer while they play and resume it in stopPlayer.
 */
package com.torleto.client.tools.player;

import android.content.Context;

import com.netease.nimlib.sdk.media.player.AudioPlayer;
import com.netease.nimlib.sdk.media.player.OnPlayListener;

/**
 * 音频播放引擎。
 */
public class PlaybackEngine {
    private PlaybackListener listener = null;
    private String source = null;
    boolean useEarpiece = false;
    AudioPlayer audioPlayer;
    Context context;
    OnPlayListener playListener;

    public PlaybackEngine(Context context) {
        this.context = context;
    }

    public void setUseEarpiece(boolean value) {
        useEarpiece = value;
    }

    /**
     * 设置播放引擎监听器。
     *
     * @param newVal 新的监听器，或者 null。
     */
    public void setListener(PlaybackListener newVal) {
        listener = newVal;
    }

    /**
     * 设置播放源地址。
     *
     * @param newVal 新的播放源。
     */
    public void setSource(String newVal) {
        source = newVal;
    }

    /**
     * A state is dropped when no listener is set.
     */
    void dispatchState(int state) {
        if (listener != null) {
            listener.onStateChanged(PlaybackEngine.this, state);
        }
    }

    /**
     * 准备播放音频。
     */
    public void prepare() {
        // The callback object is built once and reused across prepares. destroy clears it, so a
        // later prepare builds a new one.
        if (playListener == null) {
            playListener = new OnPlayListener() {
                @Override
                public void onPrepared() {
                    dispatchState(0);
                    dispatchState(1);
                }

                @Override
                public void onCompletion() {
                    dispatchState(2);
                }

                @Override
                public void onInterrupt() {
                    dispatchState(3);
                }

                @Override
                public void onError(String s) {
                    dispatchState(4);
                }

                @Override
                public void onPlaying(long value) {
                    if (listener != null) {
                        listener.onProgress(value);
                    }
                }
            };
        }

        // Any earlier player is stopped and dropped first, so one engine drives at most one
        // AudioPlayer. The new player takes the current source, so setSource must come before
        // prepare.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        audioPlayer = new AudioPlayer(context, source, playListener);
    }

    public boolean isPlaying() {
        if (audioPlayer != null) {
            return audioPlayer.isPlaying();
        }
        return false;
    }

    public void startEarpiece() {
        startPlayback(3);
    }

    public void startSpeaker() {
        startPlayback(0);
    }

    public void startPlayback(int streamType) {
        // SoundPlayer.startEngine copies its own useEarpiece flag into each engine, and
        // getInstance sets that flag on the shared instance. The shared player's own engine
        // therefore does not pause the player here.
        if (!useEarpiece)
            SoundPlayer.setPlaying(false);

        // Requires a prior prepare; the stream type is passed through unchanged.
        audioPlayer.start(streamType);
    }

    public void seekTo(int msec) {
        audioPlayer.seekTo(msec);
    }

    /**
     * 如果音频正在播放则停止。
     *
     * @return 是否已经在播放音频，并停止了播放。
     */
    public boolean stopIfPlaying() {
        // Returns false when the engine is not prepared or not playing. SoundPlayer.pausePlayback
        // uses this result to decide whether to mark playback as paused.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
            return true;
        }
        return false;
    }

    /**
     * 停止播放并释放播放器。
     */
    public void stopPlayer() {
        if (!useEarpiece)
            SoundPlayer.setPlaying(true);

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    /**
     * 销毁资源。
     */
    public void destroy() {
        playListener = null;
        stopPlayer();
    }
}
