// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers.
// Records the microphone with Android's MediaRecorder into the app's cache folder.
// The length of a recording is the wall-clock time between its start and its end.
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class AudioRecorder {
    private final Context context;
    private final RecordType recordType;
    private final int maxSeconds;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    /** maxSeconds: the longest recording; reaching it calls onRecordReachedMaxTime. */
    public AudioRecorder(Context context, RecordType recordType, int maxSeconds, IAudioRecordCallback callback) {
        this.context = context;
        this.recordType = recordType;
        this.maxSeconds = maxSeconds;
        this.callback = callback;
    }

    public void startRecord() {
        handler.post(callback::onRecordReady);
        File dir = new File(context.getCacheDir(), "audio");
        dir.mkdirs();
        file = new File(dir, System.currentTimeMillis() + recordType.getFileSuffix());
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (recordType == RecordType.AMR) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOutputFile(file.getAbsolutePath());
            if (maxSeconds > 0) {
                recorder.setMaxDuration(maxSeconds * 1000);
                recorder.setOnInfoListener((mr, what, extra) -> {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        callback.onRecordReachedMaxTime(maxSeconds);
                    }
                });
            }
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
            final File started = file;
            handler.post(() -> callback.onRecordStart(started, recordType));
        } catch (Exception e) {
            releaseRecorder();
            handler.post(callback::onRecordFail);
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** Stops; cancel throws the recording away, otherwise it is handed to onRecordSuccess. */
    public void completeRecord(boolean cancel) {
        if (recorder == null) {
            return;
        }
        final long length = System.currentTimeMillis() - startTime;
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (Exception e) {
            stopped = false;
        }
        releaseRecorder();
        final File done = file;
        if (cancel) {
            done.delete();
            handler.post(callback::onRecordCancel);
        } else if (!stopped) {
            handler.post(callback::onRecordFail);
        } else {
            handler.post(() -> callback.onRecordSuccess(done, length, recordType));
        }
    }

    /** Ends a recording that hit its limit (isMax) and keeps it. */
    public void handleEndRecord(boolean isMax, int maxTime) {
        completeRecord(false);
    }

    public void destroyAudioRecorder() {
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
