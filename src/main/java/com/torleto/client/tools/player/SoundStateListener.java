package com.torleto.client.tools.player;

/**
 * onStateChanged receives load states: 0 loading began, -1 failed or empty URL, 100 file ready.
 * onStatusUpdated receives engine states.
 */
public interface SoundStateListener {
    /**
     * 回调状态变化。
     *
     * @param player 播放器。
     * @param state  变更后的状态。
     */
    void onStateChanged(SoundPlayer player, int state);

    /**
     * 回调播放进度。
     *
     * @param player 播放器。
     * @param value  当前进度，单位：毫秒。
     */
    void onProgress(SoundPlayer player, long value);

    /**
     * 状态更新
     *
     * @param player 状态源
     * @param status 状态
     */
    void onStatusUpdated(SoundPlayer player, int status);
}
