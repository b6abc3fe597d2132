package com.torleto.client.platform.im;

import android.content.Intent;

import com.torleto.client.AppConfig2;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.CallQuotaStore;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.PushMessage;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.asset.RecordInfo;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.comment.UserInfo2;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.bridge.BridgeClient;
import com.torleto.client.platform.bridge.BridgeDataType;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.jtycore.R;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory and dispatcher for locally-generated system chat messages.
 */
public class ChatSystemMessages {
    // ---- Message factories ----

    /**
     * Creates a plain text message.
     * Companion to {@link #createSessionMessage(long, long, long, String)} with chatroomID=0, teamID=0.
     */
    public static ChatMessageData createMessageWithText(long receiver, String content) {
        return ChatSystemMessages.createSessionMessage(receiver, 0L, 0L, content);
    }

    /**
     * Creates a text message with explicit transport-scope IDs.
     *
     * @param targetID   receiver UID
     * @param teamID     team transport ID (0 = none)
     * @param chatroomID chatroom transport ID (0 = none)
     * @param text       message body
     */
    public static ChatMessageData createSessionMessage(long targetID, long teamID, long chatroomID, String text) {
        String rawText;
        ChatMessageData textMessage = new ChatMessageData();
        if (text == null) {
            rawText = "";
        } else {
            rawText = text;
        }
        textMessage.mediaUrl = rawText;
        textMessage.duration = DateUtils.currentTimeSeconds();
        textMessage.unreadCount = 0;
        textMessage.callState = 0;
        textMessage.sendStatus = 0;
        textMessage.toUid = targetID;
        textMessage.seqId = teamID;
        textMessage.lastAck = chatroomID;
        textMessage.uuid = "";
        textMessage.msgType = MsgTypeEnum.text;
        if (teamID > 0) {
            textMessage.sessionType = SessionTypeEnum.Team;
        } else if (chatroomID > 0) {
            textMessage.sessionType = SessionTypeEnum.ChatRoom;
        } else {
            textMessage.sessionType = SessionTypeEnum.P2P;
        }
        if (SystemUserHelper.isSystemUser(targetID)) {
            textMessage.content = SystemUserHelper.getSystemUserName(targetID);
        }
        textMessage.putRemote("ptovs", Integer.valueOf(4));
        return textMessage;
    }

    /**
     * Creates a system-generated prompt message with icon and type IDs.
     *
     * @param targetID receiver UID
     * @param type     prompt type; each value selects the text and type IDs of the prompt
     */
    public static ChatMessageData createPromptMessage(long targetID, int type) {
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, "");
        switch (type) {
            case 0: {
                String messageText = UiUtils.formatString(R.string.chating_msg_text_user_fir_tip,
                        AppConfig2.tipWord);
                msg.mediaUrl = messageText;
                msg.systemFlag = 1;
                msg.unreadCount = 1;
                msg.callState = 114;
                msg.sendStatus = 5;
                msg.retryCount = 0;
                break;
            }
            case 3: {
                ChatCache cache = ChatCache.getInstance();
                long uid = UserSession.userId;
                UserDetail selfDetail = cache.loadUser(uid, true);
                if (selfDetail.memberType == 1) {
                    String[] stringArray = UiUtils.getStringArray(R.array.chat_ice_breaking_sentence_man);

                    msg.mediaUrl = stringArray[(int) (Math.random() * 3.0)];
                } else {
                    String[] stringArray2 = UiUtils.getStringArray(R.array.chat_ice_breaking_sentence_women);

                    msg.mediaUrl = stringArray2[(int) (Math.random() * 5.0)];
                }
                msg.systemFlag = 1;
                msg.callState = 100;
                msg.sendStatus = 6;
                msg.retryCount = type;
                break;
            }
            case 4:
                msg.mediaUrl = UiUtils.formatString(R.string.accosted_msg_hint, AppConfig2.youWord);
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 5:
                AuthInfo auth = UserInfoDao.loadPlayerInfoFull(UserSession.userId);
                msg.mediaUrl = UiUtils.getString(R.string.say_hello_msg_hint);
                msg.mediaUrl = msg.mediaUrl + "\n\n";
                if (auth != null && auth.value11 != 1) {
                    msg.mediaUrl = msg.mediaUrl + UiUtils.getString(R.string.say_hello_msg_real_hint);
                }
                if (auth != null && auth.value9 == 1) {
                    String fmt = UiUtils.formatString(R.string.say_hello_msg_phone_sound_hint2, AppConfig2.soundWord);
                    msg.mediaUrl = msg.mediaUrl + fmt;
                } else {
                    String fmt2 = UiUtils.formatString(R.string.say_hello_msg_phone_sound_hint, AppConfig2.soundWord);
                    msg.mediaUrl = msg.mediaUrl + fmt2;
                }
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 6:
                msg.mediaUrl = UiUtils.formatString(R.string.ask_for_photo_msg_hint, AppConfig2.youWord);
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 7:
                msg.mediaUrl = UiUtils.getString(R.string.chating_msg_text_have_tencent_send);
                msg.systemFlag = 1;
                msg.callState = 124;
                msg.sendStatus = 6;
                msg.retryCount = 0;
                break;
            case 8:
                String msgText = UiUtils.formatString(R.string.chating_msg_text_have_tencent_receive, AppConfig2.meWord);
                msg.mediaUrl = msgText;
                msg.systemFlag = 1;
                msg.callState = 124;
                msg.sendStatus = 6;
                msg.retryCount = 1;
                break;
            case 9:
                msg.mediaUrl = UiUtils.getString(R.string.chat_send_msg0);
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 10:
                ChatCache cache1 = ChatCache.getInstance();
                long uid2 = UserSession.userId;
                UserDetail meDetail = cache1.loadUser(uid2, true);
                UserDetail uinfo = ChatCache.getInstance().loadUser(targetID, true);
                if (meDetail.memberType == 1) {
                    msg.mediaUrl = UiUtils.getString(R.string.chat_send_msg1_man);
                } else {
                    msg.mediaUrl = UiUtils.formatString(R.string.chat_send_msg1_woman);
                }
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 11:
                ChatCache cache11 = ChatCache.getInstance();
                long uid11 = UserSession.userId;
                UserDetail meDetail11 = cache11.loadUser(uid11, true);
                UserDetail uinfo11 = ChatCache.getInstance().loadUser(targetID, true);
                if (meDetail11.memberType == 1) {
                    msg.mediaUrl = UiUtils.getString(R.string.chat_send_msg4_man);
                } else {
                    msg.mediaUrl = UiUtils.formatString(R.string.chat_send_msg4_woman);
                }
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 12:
                int level = UserProfileDao.loadLevelText(targetID);
                String fmt12 = UiUtils.formatString(R.string.chat_free_msg_empty, level, AppConfig2.youWord, AppConfig2.meWord);
                msg.mediaUrl = fmt12;
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 13:
                int level2 = UserProfileDao.loadLevelText(UserSession.userId);
                String fmt13 = UiUtils.formatString(R.string.chat_start_free_msg, level2, AppConfig2.youWord, AppConfig2.meWord);
                msg.mediaUrl = fmt13;
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 14:
                int level3 = UserProfileDao.loadLevelText(targetID);
                String fmt14 = UiUtils.formatString(R.string.chat_user_change_free1, level3, AppConfig2.youWord, AppConfig2.meWord);
                msg.mediaUrl = fmt14;
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 15:
                String fmt15 = UiUtils.formatString(R.string.chat_user_change_free2, AppConfig2.meWord);
                msg.mediaUrl = fmt15;
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 16:
                msg.mediaUrl = UiUtils.getString(R.string.chating_msg_text_have_sensitive_words_send);
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 17:
                msg.mediaUrl = UiUtils.getString(R.string.chating_msg_text_have_sensitive_words_receive);
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 18:
                msg.mediaUrl = UiUtils.getString(R.string.first_say_hello_ta_real_hint);
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            case 19:
                msg.mediaUrl = UiUtils.getString(R.string.first_say_hello_ta_no_real_hint);
                msg.systemFlag = 1;
                msg.callState = 115;
                msg.sendStatus = 6;
                msg.retryCount = 100029;
                break;
            default:
                msg.systemFlag = 1;
                msg.callState = 100;
                msg.sendStatus = 5;
                msg.retryCount = type;
                break;
        }
        return msg;
    }

    /**
     * Creates a gift-order chat message; returns null when the item's user is the current user.
     *
     * @param item gift item detail with the other user's UID
     */
    public static ChatMessageData createGiftMessage(ItemDetail item) {
        long j = item.uid;
        long j2 = UserSession.userId;
        if (j2 == j) {
            return null;
        }
        ChatMessageData msg = ChatSystemMessages.createSessionMessage(item.uid, 0L, 0, UiUtils.getString(R.string.chating_msg_type_gift));
        msg.extraObject = item;
        msg.callState = 7;
        msg.sendStatus = 2;
        msg.putLocal("MsgInsideState", 1);
        ImMessageHelper.saveToLocal(msg, false);
        BridgeDataType bridgeDataType = BridgeDataType.SERVER_USER_ORDER_OK;
        BridgeClient bridgeClient = BridgeClient.getInstance();
        bridgeClient.sendMessage(bridgeDataType, msg);
        return msg;
    }

    /**
     * Sends an auto-generated real-person certification prompt message to a target user,
     * followed by a local invitation note.
     *
     * @param targetID receiver UID
     */
    public static void createMessage(long targetID) {
        if (targetID == UserSession.userId) {
            return;
        }
        UserInfo2 certification = new UserInfo2(null);
        ChatCache cache = ChatCache.getInstance();
        long uid = UserSession.userId;
        UserDetail userDetail = cache.loadUser(uid, true);
        String name = userDetail.name;
        certification.nickName = name;
        String string2 = UiUtils.getString(R.string.chating_msg_text_people_real);
        certification.message = string2;
        String string22 = UiUtils.getString(R.string.get_certified_right_away);
        certification.btnName = string22;
        certification.link = "open_auth_real";
        String messageText = certification.message;
        ChatMessageData m = ChatSystemMessages.createSessionMessage(targetID, 0L, 0, messageText);
        m.callState = 116;
        m.retryCount = 100037;
        m.extraObject = certification;
        m.sendStatus = 2;
        m.unreadCount = 0;
        m.systemFlag = 1;
        int i = 1;
        m.putLocal("MsgInsideState", i);
        ImMessageHelper.saveToLocal(m, false);
        MessageManager.getInstance().sendMessage2(m);
        ChatMessageData m2 = ChatSystemMessages.createMessageWithText(targetID, UiUtils.getString(R.string.invited_authentication));
        m2.sendStatus = 6;
        m2.unreadCount = 0;
        m2.systemFlag = 1;
        ImMessageHelper.saveToLocal(m2, false);
        ChatSystemMessages.dispatchMessage(m2, true);
    }

    /**
     * Sends an accosted-gift system message, either for outgoing (unread=0) or received (unread=1).
     *
     * @param item     gift item detail
     * @param unread   0=outgoing, 1=received
     * @param price    price stored on received messages
     */
    public static void sendAccostedGift(ItemDetail item, int unread, float price) {
        ChatMessageData msg;

        if (unread == 0) {
            msg = ChatSystemMessages.createSessionMessage(item.uid, 0L, 0, UiUtils.getString(R.string.chating_text_send_accosted_gift));
        } else {
            ChatMessageData m2 = ChatSystemMessages.createSessionMessage(item.uid, 0L, 0, UiUtils.getString(R.string.chating_text_received_accosted_gift));

            m2.replayProfit = price;
            msg = m2;
        }
        msg.extraObject = item;
        msg.unreadCount = unread;
        msg.callState = 7;
        msg.sendStatus = 6;
        msg.systemFlag = 1;
        msg.putLocal("MsgInsideState", 1);
        ImMessageHelper.saveToLocal(msg, false);
        ChatSystemMessages.dispatchMessage(msg, true);
    }

    /**
     * Sends a random greeting chosen by the target user's gender, attaching the order parameters.
     *
     * @param order    order parameters attached to the message
     * @param targetID receiver UID
     */
    public static void sendSayHello(OrderParamInfo order, long targetID) {
        ChatCache cache = ChatCache.getInstance();
        UserDetail uinfo = cache.loadUser(targetID, true);
        List<String> data = new ArrayList();
        if (uinfo.memberType != 0) {
            if (uinfo.memberType == 1) {
                data = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_woman));
            } else {
                data = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_man));
            }
        } else {
            data = Arrays.asList(UiUtils.getStringArray(R.array.say_hello_man));
        }
        Double te = Math.random();
        int m = (int) (te * ((double) data.size()));

        String text = (String) data.get(m);
        ChatMessageData msg = ChatSystemMessages.createSessionMessage(targetID, 0L, 0, text);
        msg.extraObject = order;
        msg.unreadCount = 0;
        msg.callState = 118;
        msg.retryCount = 0;
        msg.systemFlag = 1;
        msg.sendStatus = 6;
        msg.putLocal("MsgInsideState", 1);
        ImMessageHelper.saveToLocal(msg, false);
        MessageManager.getInstance().sendMessage2(msg);
        ChatSystemMessages.dispatchMessage(msg, true);
    }

    /**
     * Sends the accosted hint (prompt type 4) to a target user (unread=0).
     *
     * @param targetID receiver UID
     */
    public static void sendAccostedHint(long targetID) {
        ChatMessageData msg = ChatSystemMessages.createPromptMessage(targetID, 4);
        msg.unreadCount = 0;
        msg.sendStatus = 6;
        ImMessageHelper.saveToLocal(msg, false);
        MessageManager.getInstance().sendMessage2(msg);
        ChatSystemMessages.dispatchMessage(msg, false);
    }

    /**
     * Sends a say-hello prompt (unread=1), saved but not dispatched.
     *
     * @param targetID receiver UID
     */
    public static void sendSayHelloHint(long targetID) {
        ChatMessageData msg = ChatSystemMessages.createPromptMessage(targetID, 5);
        msg.unreadCount = 1;
        ImMessageHelper.saveToLocal(msg, false);
        MessageDao.saveMessage(msg);
    }

    /**
     * Sends an ask-for-photo prompt (unread=1).
     *
     * @param targetID receiver UID
     */
    public static void sendAskForPhotoHint(long targetID) {
        ChatMessageData m = ChatSystemMessages.createPromptMessage(targetID, 6);
        m.systemFlag = 1;
        m.unreadCount = 1;
        ImMessageHelper.saveToLocal(m, false);
        MessageManager.getInstance().sendMessage2(m);
        ChatSystemMessages.dispatchMessage(m, false);
    }

    /**
     * Sends an outgoing ask-for-photo text message with order info.
     *
     * @param order    order parameters attached to the message
     * @param targetID receiver UID
     */
    public static void sendAskForPhoto(OrderParamInfo order, long targetID) {
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, UiUtils.getString(R.string.ask_for_photo_send_msg));
        msg.extraObject = order;
        msg.systemFlag = 1;
        msg.unreadCount = 0;
        msg.callState = 120;
        msg.retryCount = 0;
        ImMessageHelper.saveToLocal(msg, false);
        MessageManager.getInstance().sendMessage2(msg);
        ChatSystemMessages.dispatchMessage(msg, true);
    }

    /**
     * Sends the "send my data" system message.
     *
     * @param targetID receiver UID
     */
    public static void sendMyDataPrompt(long targetID) {
        ChatMessageData m = ChatSystemMessages.createSessionMessage(targetID, 0L, 0, UiUtils.getString(R.string.send_user_my_data));
        m.callState = 119;
        m.retryCount = 0;
        m.sendStatus = 0;
        m.systemFlag = 1;
        m.unreadCount = 0;
        m.putLocal("MsgInsideState", 1);
        ImMessageHelper.saveToLocal(m, false);
        MessageManager.getInstance().sendMessage2(m);
        ChatSystemMessages.dispatchMessage(m, true);
    }

    /**
     * Sends a call-no-answer hint from system user 70.
     * Uses the callee's name when known, otherwise the callee's UID.
     *
     * @param targetID callee UID
     */
    public static void sendCallNoAnswer(long targetID) {
        ChatCache cache = ChatCache.getInstance();
        UserDetail u = cache.loadUser(targetID, true);
        long assistandUid = 70L;
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(assistandUid, "");
        if (u == null || StringUtils.isEmptySafe(u.getDisplayName(false))) {
            String fmt = UiUtils.formatString(R.string.calling_no_nswer_mishu_hint, targetID, targetID, AppConfig2.callWord, AppConfig2.meWord);
            msg.mediaUrl = fmt;
        } else {
            String fmt2 = UiUtils.formatString(R.string.calling_no_nswer_mishu_hint, targetID, u.getDisplayName(false), AppConfig2.callWord, AppConfig2.meWord);
            msg.mediaUrl = fmt2;
        }
        msg.systemFlag = 1;
        msg.unreadCount = 1;
        msg.callState = 114;
        msg.retryCount = 0;
        msg.sendStatus = 5;
        ImMessageHelper.saveToLocal(msg, false);
        BridgeDataType bridgeDataType = BridgeDataType.SERVER_USER_ORDER_OK;
        BridgeClient bridgeClient = BridgeClient.getInstance();
        bridgeClient.sendMessage(bridgeDataType, msg);
        MessageManager.getInstance().sendMessage2(msg);
    }

    /**
     * Sends a system notice (sub-type 100050) carrying a private push payload built from another message.
     *
     * @param pushMsg message whose id goes into the push payload
     * @param targetID receiver UID
     */
    public static void sendSystemNotice(ChatMessageData pushMsg, long targetID) {
        PushMessage push = new PushMessage();
        push.setStatus(100050);
        push.setUserId(pushMsg.uuid);
        push.setCommand("private");
        push.setType(0);
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, "");
        msg.extraObject = push;
        msg.systemFlag = 1;
        msg.unreadCount = 0;
        msg.callState = 115;
        msg.retryCount = 100050;
        ImMessageHelper.saveToLocal(msg, false);
        MessageManager.getInstance().sendMessage2(msg);
    }

    /**
     * Sends an empty system message of sub-type 100051.
     *
     * @param targetID receiver UID
     */
    public static void sendOrderNotice(long targetID) {
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, "");
        msg.systemFlag = 1;
        msg.unreadCount = 0;
        msg.callState = 115;
        msg.retryCount = 100051;
        ImMessageHelper.saveToLocal(msg, false);
        MessageManager.getInstance().sendMessage2(msg);
    }

    /**
     * Persists a prompt message to MessageDao and notifies the event pipe.
     * Posts event 178 when notify=true; always posts event 179.
     *
     * @param msg    message to persist
     * @param notify whether to also post event 178
     */
    private static void dispatchMessage(ChatMessageData msg, boolean notify) {
        MessageDao.saveMessage(msg);
        if (notify) {
            Intent intent = new Intent();
            intent.putExtra("nofince", 173);
            intent.putExtra("localID", msg.timestamp);
            intent.putExtra("uid", msg.toUid);
            EventBus.getDefault().postTo(178, intent);
        }
        Intent intent2 = new Intent();
        intent2.putExtra("nofince", 168);
        intent2.putExtra("localID", msg.timestamp);
        intent2.putExtra("uid", msg.toUid);
        EventBus.getDefault().postTo(179, intent2);
    }

    /**
     * Sends a call record message; outgoing when the current user is the caller.
     */
    public static void sendCallRecord(CallSession session, long targetID, String linkId, long elapsed, int callType) {
        String s = StringUtils.formatElapsedTime(elapsed);
        ChatMessageData m = ChatSystemMessages.createMessageWithText(targetID, linkId);
        m.systemFlag = 1;
        // an outgoing call keeps the callee in localUid, an incoming one the current user
        boolean caller = session.localUid != UserSession.userId;
        m.unreadCount = caller ? 0 : 1;
        m.callState = 121;
        m.subtitle = s;
        m.retryCount = callType;
        m.errorCode = session.state;
        long uid = UserSession.userId;
        boolean callerAgain = session.localUid != uid;
        if (callerAgain) {
            m.sendStatus = 6;
        } else {
            m.sendStatus = 5;
        }
        m.extraObject = session;
        ImMessageHelper.saveToLocal(m, false);
        BridgeDataType bridgeDataType = BridgeDataType.SERVER_USER_ORDER_OK;
        BridgeClient bridgeClient = BridgeClient.getInstance();
        bridgeClient.sendMessage(bridgeDataType, m);
        MessageManager.getInstance().sendMessage2(m);
    }

    /**
     * Sends a contact-info hint prompt (type 7 or 8 depending on unread flag).
     *
     * @param targetID receiver UID
     * @param unread   0=send (type 7), otherwise receive (type 8)
     */
    public static void sendFreeChatHint(long targetID, int unread) {
        ChatMessageData msg;

        if (unread == 0) {
            msg = ChatSystemMessages.createPromptMessage(targetID, 7);
        } else {
            msg = ChatSystemMessages.createPromptMessage(targetID, 8);
        }
        msg.systemFlag = 1;
        msg.unreadCount = unread;
        ImMessageHelper.saveToLocal(msg, false);
        MessageManager.getInstance().sendMessage2(msg);
        ChatSystemMessages.dispatchMessage(msg, false);
    }

    /**
     * Sends a sensitive-word detection prompt (16 or 17 depending on unread flag).
     *
     * @param targetID receiver UID
     * @param unread   0=send (type 16), otherwise receive (type 17)
     */
    public static void sendSensitiveWordHint(long targetID, int unread) {
        ChatMessageData msg;

        if (unread == 0) {
            msg = ChatSystemMessages.createPromptMessage(targetID, 16);
        } else {
            msg = ChatSystemMessages.createPromptMessage(targetID, 17);
        }
        msg.systemFlag = 1;
        msg.unreadCount = unread;
        ImMessageHelper.saveToLocal(msg, false);
        MessageManager.getInstance().sendMessage2(msg);
        ChatSystemMessages.dispatchMessage(msg, false);
    }

    /**
     * Sends an empty message of sub-type 100052 carrying the given extra data.
     *
     * @param targetID receiver UID
     * @param extraData text stored as extra data
     */
    public static void sendTextMessage(long targetID, String extraData) {
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, "");
        msg.systemFlag = 1;
        msg.unreadCount = 0;
        msg.retryCount = 100052;
        msg.callState = 115;
        msg.payload = extraData;
        ImMessageHelper.buildImMessage(msg);
        MessageManager.getInstance().sendMessage2(msg);
    }

    /**
     * Sends a typed prompt as a received message.
     *
     * @param targetID receiver UID
     * @param type     prompt type constant
     */
    public static void sendTypedPrompt(long targetID, int type) {
        ChatMessageData m = ChatSystemMessages.createPromptMessage(targetID, type);
        m.systemFlag = 1;
        m.unreadCount = 1;
        ImMessageHelper.saveToLocal(m, false);
        MessageManager.getInstance().sendMessage2(m);
        ChatSystemMessages.dispatchMessage(m, false);
    }

    /**
     * Sends a privilege-grant request message.
     *
     * @param targetID receiver UID
     */
    public static void sendPrivilegeRequest(long targetID) {
        String s = UiUtils.getString(R.string.chating_ask_for_privilege_send_msg);
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, s);
        msg.systemFlag = 1;
        msg.unreadCount = 1;
        msg.callState = 115;
        msg.retryCount = 100055;
        ImMessageHelper.buildImMessage(msg);
        MessageManager.getInstance().sendMessage2(msg);
        ChatSystemMessages.dispatchMessage(msg, false);
    }

    /**
     * Sends a privilege-request message with pricing info from a RecordInfo.
     *
     * @param record record with user, price and remark
     */
    public static void sendPrivilegeRequestFrom(RecordInfo record) {
        String s = UiUtils.getString(R.string.chating_ask_for_privilege_send_msg);
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(record.id, s);
        msg.systemFlag = 1;
        msg.unreadCount = 1;
        msg.callState = 115;
        msg.retryCount = 100055;
        msg.replayProfit = record.amount;
        msg.subtitle = record.name;
        ImMessageHelper.buildImMessage(msg);
        MessageManager.getInstance().sendMessage2(msg);
        ChatSystemMessages.dispatchMessage(msg, false);
    }

    /**
     * Sends a privilege message with the given suffix and a follow-up confirmation prompt.
     *
     * @param targetID receiver UID
     * @param price    text appended to the privilege message
     */
    public static void sendPrivilegeGranted(long targetID, String price) {
        String s = UiUtils.getString(R.string.send_me_privilege_msg);
        String itemText = s + price;
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, itemText);
        msg.systemFlag = 1;
        msg.unreadCount = 0;
        msg.callState = 115;
        msg.retryCount = 100028;
        ImMessageHelper.buildImMessage(msg);
        MessageManager.getInstance().sendMessage2(msg);
        String s1 = UiUtils.getString(R.string.send_me_privilege_msg_ok);
        ChatMessageData m = ChatSystemMessages.createMessageWithText(targetID, s1);
        m.sendStatus = 6;
        m.unreadCount = 0;
        m.systemFlag = 1;
        ImMessageHelper.saveToLocal(m, false);
        ChatSystemMessages.dispatchMessage(m, false);
    }

    /**
     * Sends a call failure message.
     *
     * @param targetID callee UID
     * @param reason   failure reason code (1=no money, 2=call error, 3=not online)
     * @param callType unused
     */
    public static void sendErrorPrompt(long targetID, int reason, int callType) {
        ChatMessageData msg = ChatSystemMessages.createMessageWithText(targetID, "");
        switch (reason) {
            case 1:
                String s1 = UiUtils.formatString(R.string.app_i_no_money, new Object[0]);

                msg.mediaUrl = s1;
                break;
            case 2:
                String s2 = UiUtils.formatString(R.string.app_call_err, new Object[0]);

                msg.mediaUrl = s2;
                break;
            case 3:
                String s3 = UiUtils.formatString(R.string.app_call_ta_no_online, new Object[0]);

                msg.mediaUrl = s3;
                break;
        }

        msg.systemFlag = 1;
        msg.unreadCount = 0;
        msg.callState = 115;
        msg.retryCount = 100028;
        ImMessageHelper.buildImMessage(msg);
        MessageManager.getInstance().sendMessage2(msg);
    }

    /**
     * Determines whether a free message may be sent.
     * With calltype 2 the stored counter and time are reset when the last call was not today.
     *
     * @param remainingFreeCount current free message count
     * @param calltype           reset mode: 2 = daily reset
     * @param maxFreeCount       required count; 0 or less disables the comparison
     * @return true if the user can send a free message
     */
    public static boolean canSendFreeMessage(int remainingFreeCount, int calltype, int maxFreeCount) {
        if (remainingFreeCount > 0) {
            if (calltype == 2) {
                if (DateUtils.isSameDayInMillis(CallQuotaStore.getLastCallTime(), System.currentTimeMillis())) {
                    if (maxFreeCount > 0 && remainingFreeCount < maxFreeCount) {
                        return false;
                    }
                    return true;
                }
                // new day: reset counter
                CallQuotaStore.setCallCount(0);
                CallQuotaStore.setLastCallTime(System.currentTimeMillis());
                return true;
            }
            if (maxFreeCount <= 0 || remainingFreeCount >= maxFreeCount) {
                return true;
            }
            return false;
        }
        return false;
    }
}
