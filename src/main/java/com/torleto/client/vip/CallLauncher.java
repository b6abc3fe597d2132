package com.torleto.client.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.p2pCall.CallHelper;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

/**
 * 发起/接入通话: places the user's calls and takes incoming ones, each in a new CallManager, and
 * opens the call screen (ViewType.ACallChating) for it.
 */
public class CallLauncher {

    /**
     * Calls uid. callMode 1 asks the callee to pay (TA_PAY_CALL), 0 is a call the caller pays.
     * With a call already in progress its screen is shown instead.
     */
    public static void startCall(Activity activity, long uid, CallChatTypeEnum chatType, int callMode) {
        if (isCallEnabled()) {
            openCallScreen(activity);
            return;
        }
        CallSession session = new CallSession();
        session.localUid = uid;
        session.chatType = chatType;
        session.mode = callMode;
        placeCall(activity, session);
    }

    private static void placeCall(Context context, CallSession session) {
        UserDetail self = ChatCache.getInstance().loadUser(UserSession.userId, true);
        if (self != null && !StringUtils.isEmptySafe(self.nickname)) {
            session.roomName = self.nickname;
        }
        CallManager manager = CallManager.create(session, true);
        UserDetail peer = ChatCache.getInstance().loadUser(session.localUid, true);
        manager.extraData = peer != null && !StringUtils.isEmptySafe(peer.nickname) ? peer.nickname : String.valueOf(session.localUid);
        openCallScreen(context);
    }

    /**
     * An incoming AVChat call (already checked by CallHelper.parseCallInfo). While another call
     * is in progress it is turned down as busy.
     */
    public static void dispatchCall(CallSession info) {
        if (isCallEnabled()) {
            CallManager.sendControlCommand2(info, (byte) 9);
            return;
        }
        CallManager manager = CallManager.create(info, false);
        manager.extraData = !StringUtils.isEmptySafe(info.roomName) ? info.roomName : String.valueOf(info.remoteUid);
        openCallScreen(PlatformContext.getApplication());
    }

    /**
     * The server's call command (custom message 200001, e.g. a match was found): this side calls
     * the user named "caller" in the command's result, signed like an incoming call.
     */
    public static void handleCallCommand(JSONObject result) {
        if (result == null || isCallEnabled()) {
            return;
        }
        JSONObject command = new JSONObject();
        command.put("type", 200001);
        command.put("result", result);
        CallSession session = CallHelper.parseCallInfo(null, command.toJSONString());
        if (!session.enabled || session.remoteUid <= 0) {
            return;
        }
        session.localUid = session.remoteUid;
        session.chatType = CallChatTypeEnum.typeOfValue(JsonUtils.getIntegerOr(result, "chatType", CallChatTypeEnum.AUDIO.getValue()));
        placeCall(PlatformContext.getApplication(), session);
    }

    public static void openCallScreen(Context context) {
        Intent intent = IntentFactory.emptyUserInfoIntent();
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ViewNavigator.getInstance().startView(ViewType.ACallChating, context, intent);
    }

    /** Both sides are talking. */
    public static boolean isInCall() {
        CallManager manager = CallManager.getOrCreate(false);
        return manager != null && manager.isConnected();
    }

    /** A call is in progress (ringing or talking). */
    public static boolean isCallEnabled() {
        CallManager manager = CallManager.getOrCreate(false);
        return manager != null && manager.callData != null && !manager.idle;
    }
}
