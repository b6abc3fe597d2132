package com.torleto.client.tools.player;

/**
 * PlaybackEngine sends these states: 0 prepared, 1 started, 2 completed, 3 interrupted, 4 error.
 */
public interface PlaybackListener {
    /**
     * 回调播放进度。
     *
     * @param value 当前进度，单位：毫秒。
     */
    void onProgress(long value);

    /**
     * 回调状态修改。
     *
     * @param engine 播放器引擎。
     * @param state  变更后的状态。
     */
    void onStateChanged(PlaybackEngine engine, int state);
}
