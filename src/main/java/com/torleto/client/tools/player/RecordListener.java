package com.torleto.client.tools.player;

/**
 * onRecordAborted gets true for a user cancel or a refused start, and false when the recording
 * fails.
 */
public interface RecordListener {
    /**
     * 回调录音准备完毕，开始录音。
     *
     * @param recorder 录音器。
     */
    void onRecordReady(VoiceRecorder recorder);

    /**
     * 回调录音进度。
     *
     * @param recorder 录音器。
     * @param value    当前录音持续时间。
     */
    void onRecordProgress(VoiceRecorder recorder, long value, boolean excess);

    /**
     * 回调录音取消。
     *
     * @param canceled 是否主动取消。
     */
    void onRecordAborted(boolean canceled);

    void onRecordSuccess(VoiceRecorder recorder);
}
