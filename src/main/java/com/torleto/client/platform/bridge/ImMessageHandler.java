/*
 * Runs on the bridge thread and routes each Message by its BridgeDataType code to the
 * ImMessageDispatcher it owns. The payload type is checked first, so a message with a mismatched
 * obj does nothing. Two codes reschedule themselves every 10 seconds to advance the online
 * duration counter.
 */
package com.torleto.client.platform.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.platform.PlatformContext;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Inner message handler for routing IM messages through the bridge thread.
 */
class ImMessageHandler extends Handler {

    ImMessageDispatcher processor = null;
    BridgeDataType messageType = BridgeDataType.NONE;

    public ImMessageHandler() {
        super();
        processor = new ImMessageDispatcher();
    }

    public ImMessageHandler(Looper looper) {
        super(looper);
        processor = new ImMessageDispatcher();
    }

    public ImMessageDispatcher getProcessor() {
        return processor;
    }

    @Override
    public void handleMessage(Message message) {
        // The decoded type stays in messageType until the next message arrives.
        messageType = BridgeDataType.valueOfDefault(message.what);
        switch (messageType) {
            case SERVER_ORDER:
                // The instanceof test also excludes null, so a missing payload is ignored.
                if(message.obj != null && message.obj instanceof IMMessage) {
                    processor.dispatchMessage((IMMessage) message.obj);
                }
                break;
            case SERVER_ORDER_STATE:
                if(message.obj != null && message.obj instanceof IMMessage) {
                    processor.dispatchMessageState((IMMessage) message.obj);
                }
                break;
            case SERVER_ORDER_LIST:
                if(message.obj != null && message.obj instanceof List) {
                    processor.dispatchMessages((ArrayList<IMMessage>) message.obj);
                }
                break;
            case SERVER_USER_ORDER:
                if(message.obj != null && message.obj instanceof ChatMessageData) {
                    // User orders run with state checks on and addWaterFlag set, so a callState
                    // the caller already filled in is kept.
                    processor.processOrder((ChatMessageData) message.obj, false, true, true);
                }
                break;
            case SERVER_USER_ORDER_OK:
                if(message.obj != null && message.obj instanceof ChatMessageData) {
                    // This variant skips the state checks and goes straight to user checks and
                    // delivery.
                    processor.processOrder((ChatMessageData) message.obj, false, false, true);
                }
                break;
            case SERVER_USER_ORDER_STATE:
                if(message.obj != null && message.obj instanceof ChatMessageData) {
                    processor.dispatchOrderState((ChatMessageData) message.obj);
                }
                break;
            case SERVER_ORDER_REVOKE:
                if(message.obj != null && message.obj instanceof RevokeMsgNotification) {
                    processor.dispatchRevoke((RevokeMsgNotification) message.obj);
                }
                break;
            case USER_LOGIN_STATUS_UPLOAD:
                // Each tick advances the counter and saves it. The code then posts itself again in
                // 10 seconds, so one initial send keeps the loop running until those messages are
                // removed.
                if(PlatformContext.onlineDuration != null) {
                    PlatformContext.onlineDuration.incrementTick();
                    PlatformContext.onlineDuration.autoSave();
                }
                sendEmptyMessageDelayed(BridgeDataType.USER_LOGIN_STATUS_UPLOAD.getCode(), 10000L);
                break;
            case USER_EXIT_STATUS_RECORD:
                // Works like the upload loop, but only counts and does not save.
                if(PlatformContext.onlineDuration != null)
                    PlatformContext.onlineDuration.incrementTick();
                sendEmptyMessageDelayed(BridgeDataType.USER_EXIT_STATUS_RECORD.getCode(), 10000L);
                break;
            default:
                break;
        }
    }
}
