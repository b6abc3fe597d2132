/*
 * Stand-in for NetEase AVChat's call state observer: the engine's callbacks for one call. The
 * AVChatManager stand-in calls onUserJoined, onCallEstablished and onUserLeave as the call goes;
 * the media callbacks (frames, devices, stats) have no source here.
 */
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Map;
import java.util.Set;

public interface AVChatStateObserver {
    void onTakeSnapshotResult(String account, boolean success, String file);

    void onConnectionTypeChanged(int netType);

    void onAVRecordingCompletion(String account, String filePath);

    void onAudioRecordingCompletion(String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onUserJoined(String account);

    void onUserLeave(String account, int event);

    void onProtocolIncompatible(int status);

    void onDisconnectServer(int event);

    void onNetworkQuality(String user, int quality, AVChatNetworkStats stats);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);

    void onFirstVideoFrameAvailable(String account);

    void onVideoFpsReported(String account, int fps);

    void onAudioEffectPreload(int effectId, int error);

    void onAudioEffectPlayEvent(int effectId, int event);

    void onFirstVideoFrameRendered(String account);

    void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);

    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput);

    boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] frames, VideoFilterParameter parameter);

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);

    void onAudioMixingEvent(int event);

    void onLiveEvent(int event);

    void onAudioDeviceChanged(int deviceType, Set<Integer> devices, boolean setDefault);

    void onAudioMixingProgressUpdated(long current, long total);

    void onAVRecordingStart(String account, String filePath);

    void onAudioRecordingStart(String filePath);

    void onSessionStats(AVChatSessionStats stats);

    void onLeaveChannel();

    void onRemotePublishVideo(String account, int[] videoProfiles);

    void onRemoteUnpublishVideo(String account);

    void onUnpublishVideoResult(int status);

    void onPublishVideoResult(int status);

    boolean onAudioFrameFilter(AVChatAudioFrame frame);

    void onSubscribeVideoResult(String account, int width, int height);

    void onSubscribeAudioResult(int status);

    void onUnsubscribeVideoResult(String account, int width, int height);

    void onUnsubscribeAudioResult(int status);
}
