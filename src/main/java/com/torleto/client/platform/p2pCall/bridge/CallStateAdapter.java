/*
 * Implements the NIM AVChatStateObserver with every void callback left empty and every filter hook
 * returning false, so an instance reacts to no call, channel, media, device or recording event. A
 * subclass can override only the callbacks it handles and inherit inert versions of all the
 * others.
 */
package com.torleto.client.platform.p2pCall.bridge;

import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Map;
import java.util.Set;

public class CallStateAdapter implements AVChatStateObserver {
	@Override
	public void onTakeSnapshotResult(String account, boolean success, String file) {

	}

	@Override
	public void onConnectionTypeChanged(int netType) {

	}

	@Override
	public void onAVRecordingCompletion(String account, String filePath) {

	}

	@Override
	public void onAudioRecordingCompletion(String filePath) {

	}

	@Override
	public void onLowStorageSpaceWarning(long availableSize) {

	}

	/**
	 * Left empty, so the join result code and the recording file paths are ignored unless a
	 * subclass overrides this.
	 */
	@Override
	public void onJoinedChannel(int code, String audioFile, String videoFile, int i) {

	}

	@Override
	public void onUserJoined(String account) {

	}

	@Override
	public void onUserLeave(String account, int event) {

	}

	@Override
	public void onProtocolIncompatible(int status) {

	}

	@Override
	public void onDisconnectServer(int event) {

	}

	@Override
	public void onNetworkQuality(String user, int quality, AVChatNetworkStats stats) {

	}

	@Override
	public void onCallEstablished() {

	}

	@Override
	public void onDeviceEvent(int code, String desc) {

	}

	@Override
	public void onFirstVideoFrameAvailable(String account) {

	}

	@Override
	public void onVideoFpsReported(String account, int fps) {

	}

	@Override
	public void onAudioEffectPreload(int effectId, int error) {

	}

	@Override
	public void onAudioEffectPlayEvent(int effectId, int event) {

	}

	@Override
	public void onFirstVideoFrameRendered(String account) {

	}

	@Override
	public void onVideoFrameResolutionChanged(String account, int width, int height, int rotate) {

	}

	/**
	 * Neither reads nor changes the frame and hands false back to the SDK; an override that
	 * filters must supply its own return value.
	 */
	@Override
	public boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput) {
		return false;
	}

	/**
	 * The NRTC overload, which also receives an array of frames and filter parameters, likewise
	 * touches none of them and returns false.
	 */
	@Override
	public boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] frames, VideoFilterParameter parameter) {
		return false;
	}

	@Override
	public void onReportSpeaker(Map<String, Integer> map, int EventType) {

	}

	@Override
	public void onAudioMixingEvent(int event) {

	}

	@Override
	public void onLiveEvent(int event) {

	}

	@Override
	public void onAudioDeviceChanged(int deviceType, Set<Integer> devices, boolean setDefault) {

	}

	@Override
	public void onAudioMixingProgressUpdated(long current, long total) {

	}

	@Override
	public void onAVRecordingStart(String account, String filePath) {

	}

	@Override
	public void onAudioRecordingStart(String filePath) {

	}

	@Override
	public void onSessionStats(AVChatSessionStats stats) {

	}

	/**
	 * Leaving the channel triggers no cleanup here; any teardown has to go in an override.
	 */
	@Override
	public void onLeaveChannel() {

	}

	@Override
	public void onRemotePublishVideo(String account, int[] videoProfiles) {

	}

	@Override
	public void onRemoteUnpublishVideo(String account) {

	}

	@Override
	public void onUnpublishVideoResult(int status) {

	}

	@Override
	public void onPublishVideoResult(int status) {

	}

	/**
	 * Audio frames are likewise neither read nor changed, and false is returned.
	 */
	@Override
	public boolean onAudioFrameFilter(AVChatAudioFrame frameBuffer) {
		return false;
	}

	@Override
	public void onSubscribeVideoResult(String account, int width, int height) {

	}

	@Override
	public void onSubscribeAudioResult(int status) {

	}

	@Override
	public void onUnsubscribeVideoResult(String account, int width, int height) {

	}

	@Override
	public void onUnsubscribeAudioResult(int status) {

	}
}
