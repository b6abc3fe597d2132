/*
 * Wraps the NIM AudioRecorder for a single recording and reports to a RecordListener. prepare
 * builds the recorder in AMR or AAC format with a maximum duration, plus a fresh one-second
 * progress timer. startRecording begins recording, and the recorder's callbacks then start the
 * timer. On success, failure or cancel they stop the timer, notify the listener and release the
 * recorder. After release the recorder is gone, so a new recording needs prepare again;
 * AudioController builds a new instance for each one.
 */
package com.torleto.client.tools.player;

import android.content.Context;

import com.netease.nimlib.sdk.media.record.AudioRecorder;
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback;
import com.netease.nimlib.sdk.media.record.RecordType;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音录制。
 */
public class VoiceRecorder {
    Context context;
    protected RecordListener listener = null;
    protected String filePath = null;
    protected long duration = 0;
    /**
     * True from startRecording until the recorder's ready or end callback clears it.
     * AudioController refuses a new recording while it is set.
     */
    protected boolean recording = false;

    IAudioRecordCallback callback = null;
    AudioRecorder audioRecorder = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private boolean amrFormat = false;
    /**
     * Milliseconds counted by the timer task, with each tick adding 1000; reset by startRecording.
     */
    long elapsed = 0;

    public VoiceRecorder(Context context) {
        this.context = context;
    }

    public void setAmrFormat(boolean value) {
        amrFormat = value;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * 准备录音模块
     *
     * @param maxDuration 录音最大时长
     */
    public void prepare(int maxDuration) {
        // The callback is built only when absent. release sets it to null, so the prepare after a
        // release builds a new one.
        if (callback == null) {
            callback = new IAudioRecordCallback() {
                @Override
                public void onRecordReady() {
                    recording = false;

                    if (listener != null && !recording) {
                        listener.onRecordReady(VoiceRecorder.this);
                    }
                }

                @Override
                public void onRecordStart(File audioFile, RecordType recordType) {
                    if (timer != null) {
                        // Progress begins one second after recording starts and repeats every
                        // second. The task is scheduled only here, because a TimerTask can be
                        // scheduled just once.
                        timer.schedule(timerTask, 1000, 1000);
                    }
                }

                @Override
                public void onRecordSuccess(File audioFile, long audioLengthTime, RecordType recordType) {
                    recording = false;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    // Path and length are stored before the listener runs, so onRecordSuccess can
                    // read them through getFilePath and getDuration.
                    filePath = audioFile.getAbsolutePath();
                    duration = audioLengthTime;

                    if (listener != null && !recording) {
                        listener.onRecordSuccess(VoiceRecorder.this);
                    }
                    // Releasing drops the recorder and the callback, so this instance cannot
                    // record again without another prepare.
                    release();
                }

                @Override
                public void onRecordFail() {
                    recording = false;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (listener != null && !recording) {
                        listener.onRecordAborted(false);
                    }
                    release();
                }

                @Override
                public void onRecordCancel() {
                    recording = false;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    if (listener != null && !recording) {
                        listener.onRecordAborted(true);
                    }

                    release();
                }

                @Override
                public void onRecordReachedMaxTime(final int maxTime) {
                    if (listener != null) {
                        // maxTime is multiplied by 1000 to match the millisecond scale of elapsed,
                        // and excess is set to true. Example: a limit of 60 is reported as 60000.
                        listener.onRecordProgress(VoiceRecorder.this, maxTime * 1000, true);
                    }

                    if (audioRecorder != null) audioRecorder.handleEndRecord(true, maxTime);
                }
            };
        }

        // An existing recorder is completed and destroyed before it is replaced.
        if (audioRecorder != null) {
            audioRecorder.completeRecord(true);
            audioRecorder.destroyAudioRecorder();
        }
        audioRecorder = new AudioRecorder(context, amrFormat ? RecordType.AMR : RecordType.AAC, maxDuration, callback);

        // A cancelled Timer cannot be reused, so the old one is dropped and a new Timer is created
        // at the end of prepare.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                elapsed += 1000;

                if (listener != null && !recording) {
                    listener.onRecordProgress(VoiceRecorder.this, elapsed, false);
                }
            }
        };

        timer = new Timer();
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        elapsed = 0;
        recording = true;

        // Requires a prepare since the last release, because audioRecorder is null otherwise.
        audioRecorder.startRecord();
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // Progress ticks stop first. completeRecord(false) then asks the recorder to finish, while
        // release and prepare use completeRecord(true).
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (audioRecorder != null)
            audioRecorder.completeRecord(false);
    }

    protected void release() {
        if (audioRecorder != null) {
            // A recording still in progress is completed before the recorder is destroyed.
            if (audioRecorder.isRecording()) {
                audioRecorder.completeRecord(true);
            }

            audioRecorder.destroyAudioRecorder();
        }
        audioRecorder = null;
        callback = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        System.gc();
    }
}
