/*
 * Runs one voice recording at a time alongside the shared SoundPlayer. Starting a recording pauses
 * the player through SoundPlayer.setPlaying(false), and stopping, cancelling or releasing resumes
 * it. A fresh VoiceRecorder is built for each recording with the current format and
 * recordListener. A start request made while one is still recording is refused and reported as
 * onRecordAborted(true).
 */
package com.torleto.client.tools.player;

import android.content.Context;

public class AudioController {
    Context context;
    VoiceRecorder recorder = null;
    public RecordListener recordListener = null;
    public SoundStateListener soundListener = null;
    boolean nearEar = false;
    private boolean amrFormat = false;

    SoundPlayer player = null;

    public AudioController(Context context) {
        this.context = context;
    }

    public void setAmrFormat(boolean value) {
        amrFormat = value;
    }

    public void release() {
        if (recorder != null) {
            // The listener is detached first, so callbacks arriving during or after the release no
            // longer reach recordListener.
            recorder.listener = null;
            recorder.release();
        }
        releasePlayer();
        SoundPlayer.setPlaying(true);
    }

    /**
     * 开始录音
     *
     * @param maxDuration 最大持续时间
     * @return true：成功
     */
    public boolean startRecording(int maxDuration) {
        // 录音锁
        synchronized (this) {
            // The check and the replacement happen under the lock, so two callers cannot both
            // build a recorder, and a finished recorder is released before being replaced.
            // recordListener is read at this point, so changing it later only affects the next
            // recording.
            if (recorder == null || !recorder.recording) {
                if (recorder != null) {
                    recorder.release();
                }
                recorder = new VoiceRecorder(context);
                recorder.setAmrFormat(amrFormat);
                recorder.prepare(maxDuration);
                recorder.listener = recordListener;
            } else {
                if (recordListener != null) {
                    recordListener.onRecordAborted(true);
                }
                return false;
            }
        }
        // Outside the lock, the shared player is paused before the recorder starts, so playback
        // does not continue during the recording.
        SoundPlayer.setPlaying(false);

        recorder.startRecording();
        return true;
    }

    /**
     * 停止录音
     *
     * @return true：成功
     */
    public boolean stopRecording() {
        if (recorder != null) {
            recorder.stopRecording();
            SoundPlayer.setPlaying(true);
            return true;
        }
        return false;
    }

    /**
     * 取消录音
     *
     * @return true：成功
     */
    public boolean cancelRecording() {
        if (recorder != null) {
            recorder.release();
            SoundPlayer.setPlaying(true);
            return true;
        }
        return false;
    }

    /**
     * 设置播放状态
     * @param value 新状态
     */
    public void setNearEar(boolean value) {
        if (value != nearEar) {
            nearEar = value;
            if (player != null) {
                player.setNearEar(nearEar);
            }
        }
    }

    /**
     * 释放播放器
     *
     * @return true：成功
     */
    public boolean releasePlayer() {
        if (player != null) {
            synchronized (player) {
                player.destroy();
                player = null;
            }
        }
        // Returns true whether or not a player existed.
        return true;
    }
}
