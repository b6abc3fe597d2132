package com.torleto.client.platform.p2pCall;

/**
 * 通话状态. A call goes CREATECALL -> CREATECALLING -> OUTGOING_*_CALLING (dialing) or
 * INCOMING_*_CALLING (ringing) -> *_CONNECTING (accepted) -> AUDIO / VIDEO (talking) ->
 * HANGUPING -> HANGUPEND. INVALID is a call that could not be set up.
 */
public enum CallStateEnum {
    INVALID,
    /** 已创建, 等待权限后发起 */
    CREATECALL,
    /** 正在向服务器申请通话 */
    CREATECALLING,
    OUTGOING_AUDIO_CALLING,
    OUTGOING_VIDEO_CALLING,
    INCOMING_AUDIO_CALLING,
    INCOMING_VIDEO_CALLING,
    AUDIO_CONNECTING,
    VIDEO_CONNECTING,
    AUDIO,
    VIDEO,
    /** 视频通话中本端关闭了摄像头 */
    VIDEO_OFF,
    INCOMING_AUDIO_TO_VIDEO,
    OUTGOING_AUDIO_TO_VIDEO,
    HANGUPING,
    HANGUPEND
}
