/*
 * Turns incoming IM SDK messages and local chat records into stored chat entries, status updates,
 * notifications and events posted on the EventBus. Incoming messages enter through
 * dispatchMessages or dispatchMessage, are converted to ChatMessageData, then filtered and
 * labelled by processOrder, and finally classified, saved and announced by deliverOrder. Status
 * changes for messages already stored go through notifyOrderState, which looks up the local record
 * by its message uuid and posts state events. Upload progress and revokes have their own entry
 * points. The class keeps no fields; all state lives in the message object and the shared stores
 * and caches.
 */
package com.torleto.client.platform.bridge;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.FriendService;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.comment.CallProgress;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.overt.PaymentChatInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.ActivityTracker;
import com.torleto.client.platform.im.ChatPaymentHelper;
import com.torleto.client.platform.im.ChatSendTask;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.im.MessageManager;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;

import java.util.List;

/**
 * Processes incoming IM messages.
 * Handles message classification, type-specific processing,
 * status updates, system notifications, and storage.
 */
public class ImMessageDispatcher {

    /**
     * Null or empty batches are ignored. Within a batch, any P2P message whose uuid
     * MessageDao.findByData already matches is skipped, so a replayed message is not processed and
     * stored a second time.
     */
    public void dispatchMessages(List<IMMessage> imMessages) {
        if (imMessages == null || imMessages.size() <= 0)
            return;

        for (IMMessage imMessage : imMessages) {
            if (isLocalP2PMessage(imMessage))
                continue;
            dispatchMessage(imMessage);
        }
    }
    /**
     * Incoming messages run with state checks on and addWaterFlag off, so for text and media types
     * callState is rebuilt from the message type. A message the helper cannot convert is dropped.
     */
    public void dispatchMessage(IMMessage imMessage) {
        ChatMessageData chatData = ImMessageHelper.fromImMessage(imMessage);
        if (chatData != null) {
            processOrder(chatData, false, true, false);
        }
    }

    /**
     * Shares notifyOrderState with dispatchOrderState; this one converts an SDK message first,
     * while the other takes a record that is already converted.
     */
    public void dispatchMessageState(IMMessage imMessage) {
        ChatMessageData chatData = ImMessageHelper.fromImMessage(imMessage);
        if (chatData != null) {
            notifyOrderState(chatData);
        }
    }

    public void dispatchOrderState(ChatMessageData orderData) {
        notifyOrderState(orderData);
    }

    private boolean isLocalP2PMessage(IMMessage msg) {
        return msg.getSessionType() == SessionTypeEnum.P2P
                && MessageDao.findByData(msg.getUuid());
    }

    /**
     * Notifications without a message are ignored; the helper does the revoke handling itself.
     */
    public void dispatchRevoke(RevokeMsgNotification imMessage) {
        if (imMessage == null || imMessage.getMessage() == null)
            return;
        ImMessageHelper.onRevokeNotification(imMessage);
    }

    /**
     * Progress is reported only when the SDK still has the message and it has a local chat id
     * above zero. The chat data of a pending send task is preferred, and that task's startTime is
     * reset on each progress callback; without a task the data is rebuilt from the IM message.
     */
    public void dispatchAttachmentProgress(AttachmentProgress progress) {
        IMMessage message = ImMessageHelper.queryMessageByUuid(progress.getUuid());
        if (message != null) {
            ChatMessageData orderData = null;
            ChatSendTask task = MessageManager.getInstance().getTask(message);
            if (task != null) {
                orderData = task.getChatInfo();
                task.startTime = System.currentTimeMillis();
            }
            if (orderData == null) {
                orderData = ImMessageHelper.fromImMessage(message);
            }
            if (orderData != null) {
                long chatID = MessageDao.findChatIdByData(message.getUuid());
                if (chatID > 0) {
                    Intent intent = new Intent();
                    // Transferred over total, scaled to 0–100 and truncated by the int cast: for
                    // example, 512 of 2048 bytes gives 25.
                    int percent = (int) ((double) progress.getTransferred() * 1.0 / (double) progress.getTotal() * 100.0);
                    intent.putExtra("nofince", 182);
                    intent.putExtra("uid", orderData.toUid);
                    intent.putExtra("msgID", message.getUuid());
                    intent.putExtra("", orderData.seqId);
                    intent.putExtra("localID", chatID);
                    // A full 100 is posted as 99 here, and the local file named by the
                    // MsgMediaCompute ext value is deleted. The 100 percent event with the remote
                    // url comes from notifyOrderState once the send status becomes 1.
                    if (percent == 100) {
                        intent.putExtra("percent", 99);
                        Object obj = ImMessageHelper.getLocalExtValue(message, "MsgMediaCompute");
                        if (obj != null) {
                            MediaManager.deleteFile(obj.toString());
                        }
                    } else {
                        intent.putExtra("percent", percent);
                    }
                    EventBus.getDefault().postTo(179, intent);
                }
            }
        }
    }

    /**
     * Only records with neither a seqId nor a lastAck are handled. The local chat id, looked up by
     * sessionKey, is written into timestamp, so from here on timestamp holds that id. An unknown
     * message, whose id is 0 or less, ends the call without any event.
     */
    public void notifyOrderState(ChatMessageData orderData) {
        if(orderData.seqId > 0 || orderData.lastAck > 0)
            return;

        orderData.timestamp = MessageDao.findChatIdByData(orderData.sessionKey);
        if (orderData.timestamp <= 0)
            return;

        // For system users, content is replaced by the system user's name before the status is
        // passed on.
        if (SystemUserHelper.isSystemUser(orderData.toUid)) {
            orderData.content = SystemUserHelper.getSystemUserName(orderData.toUid);
        }

        // Status 3 only marks the peer's text as read. Every other status is written through
        // updateStatusAndTime and MessageManager, but only for records whose unreadCount is 0; any
        // other record returns here with no events.
        if (orderData.sendStatus == 3) {
            MessageDao.updateTextToPrivateRead(orderData.toUid, orderData.sessionKey);
        } else {
            if (orderData.unreadCount != 0)
                return;

            MessageDao.updateStatusAndTime(orderData.timestamp, orderData.sendStatus, orderData.duration);
            MessageManager.getInstance().updateStatus(orderData);

            // Status 1 with media info means the upload finished. The media info is stored with
            // flag 1, and a 100 percent progress event carries the remote url, plus the thumbnail
            // url when there is one.
            if (orderData.sendStatus == 1 && orderData.mediaInfo != null) {
                //更新媒体附件成功状态
                MessageDao.saveMessageExtra(orderData.timestamp, orderData.mediaInfo, 1);

                Intent intent = new Intent();
                intent.putExtra("nofince", 182);
                intent.putExtra("uid", orderData.toUid);
                intent.putExtra("msgID", orderData.sessionKey);
                intent.putExtra("", orderData.seqId);
                intent.putExtra("localID", orderData.timestamp);
                intent.putExtra("percent", 100);
                intent.putExtra("url", orderData.mediaInfo.url);
                if(orderData.mediaInfo.thumbUrl != null)
                    intent.putExtra("thumbUrl", orderData.mediaInfo.thumbUrl);
                EventBus.getDefault().postTo(179, intent);
            }
        }

        // Both status branches end here, posting the new state to two event targets with the same
        // uid, ids and state, so both listeners stay in step.
        Intent intent = new Intent();
        intent.putExtra("nofince", 171);
        intent.putExtra("uid", orderData.toUid);
        intent.putExtra("localID", orderData.timestamp);
        intent.putExtra("msgID", orderData.sessionKey);
        intent.putExtra("state", orderData.sendStatus);
        EventBus.getDefault().postTo(178, intent);

        Intent intentResult = new Intent();
        intentResult.putExtra("nofince", 170);
        intentResult.putExtra("uid", orderData.toUid);
        intentResult.putExtra("msgID", orderData.sessionKey);
        intentResult.putExtra("localID", orderData.timestamp);
        intentResult.putExtra("state", orderData.sendStatus);
        EventBus.getDefault().postTo(179, intentResult);
    }

    /**
     * Only P2P sessions go further. With bCheckState set, a message is dropped if its
     * MsgInsideState ext is "1", if its sender is muted, or if its type is not one listed.
     * Otherwise callState is set to a per-type code and mediaUrl to a preview string. With
     * addWaterFlag set, text keeps its callState, and media cases keep a callState that is already
     * non-zero.
     */
    public void processOrder(ChatMessageData orderData, boolean remoteNotice, boolean bCheckState, boolean addWaterFlag) {
        if (orderData.sessionType != SessionTypeEnum.P2P)
            return;

        if(bCheckState) {
            Object strState = ImMessageHelper.getLocalExtValue(orderData.imMessage, "MsgInsideState");
            if ("1".equals(strState))
                return;

            if (ChatCache.getInstance().isMuted(orderData.toUid)) {
                return;
            }

            if(orderData.sessionType == SessionTypeEnum.P2P) {
                switch (orderData.msgType) {
                    case text:
                        // Text from ordinary users is also sent to the sensitive-word checker,
                        // with mediaUrl as the reported content.
                        if(!addWaterFlag)
                            orderData.callState = 0;

                        if (!SystemUserHelper.isSystemUser(orderData.toUid)) {
                            SensitiveWordChecker.report(orderData.mediaUrl, orderData.toUid, 1);
                        }
                        break;
                    // Each media case runs when the caller does not keep values or callState is
                    // still 0. For example, an image gets callState 1 and a localized image
                    // preview in mediaUrl, and audio also sets retryCount to 1.
                    case image:
                        if(!addWaterFlag || orderData.callState == 0) {
                            orderData.callState = 1;
                            orderData.mediaUrl = UiUtils.getString(R.string.chating_msg_text_image_ta);
                        }
                        break;
                    case video:
                        if(!addWaterFlag || orderData.callState == 0) {
                            orderData.callState = 2;
                            orderData.mediaUrl = UiUtils.formatString(R.string.chating_msg_text_video_ta, new Object[0]);
                        }
                        break;
                    case audio:
                        if(!addWaterFlag || orderData.callState == 0) {
                            orderData.callState = 3;
                            orderData.retryCount = 1;
                            orderData.mediaUrl = UiUtils.formatString(R.string.chating_msg_text_sound_ta, new Object[0]);
                        }
                        break;
                    case location:
                        if(!addWaterFlag || orderData.callState == 0) {
                            orderData.callState = 5;
                            orderData.mediaUrl = UiUtils.getString(R.string.chating_msg_text_local_ta);
                        }
                        break;
                    // Custom messages are parsed by the helper; a parse failure or a pending order
                    // drops the message.
                    case custom:
                        if (!ImMessageHelper.parseCustomContent(orderData, true))
                            return;
                        if(isPendingCustomOrder(orderData))
                            return;
                        break;
                    case file:
                        if(!addWaterFlag || orderData.callState == 0) {
                            orderData.callState = 6;
                        }
                        break;

                    default:
                        return;
                }
            }
        }

        // Before delivery, an enabled ordinary user triggers a background long task for that uid.
        // deliverOrder then starts with chatType 1, so sound follows the user's count setting
        // unless something later silences it.
        if (!SystemUserHelper.isSystemUser(orderData.toUid)) {
            UserDetail detail = ChatCache.getInstance().loadUser(orderData.toUid, true);
            if (detail.isEnabled()) {
                TaskManager.getInstance().submitTask(TaskFactory.createLongTask(orderData.toUid));
            }
        }
        deliverOrder(orderData, 1);
    }

    /**
     * A custom order counts as pending when unreadCount is 0, callState is 7 and a message with
     * the same sessionKey already exists.
     */
    private static boolean isPendingCustomOrder(ChatMessageData orderData) {
        return orderData.unreadCount == 0
                && orderData.callState == 7
                && ImMessageHelper.hasMessageByUuid(orderData.sessionKey);
    }

    /**
     * Returns the kind that deliverOrder compares with 0 and 2. callStates 110 and 111 use the
     * platform callback status, 115 is always 2, and any other state is decided by the callback
     * comparing toUid with seqId.
     */
    int resolveOrderKind(ChatMessageData orderData) {
        if (orderData.callState == 110) {
            return PlatformContext.getInstance().callback.getStatus();
        }
        if (orderData.callState == 111) {
            return PlatformContext.getInstance().callback.getStatus();
        }
        if (orderData.callState == 115) {
            return 2;
        }
        return PlatformContext.getInstance().callback.compareIds(orderData.toUid, orderData.seqId);
    }

    /**
     * Classifies, stores and announces one message, and returns true only when its timestamp ends
     * up above zero. chatType is reduced to 0 whenever sound should be suppressed; a negative
     * chatType skips those reductions and is used as counterFlag directly.
     */
    private boolean deliverOrder(ChatMessageData orderData, int chatType) {
        // bInner starts true when the message is the current user's own uid. It is also set when
        // the target uid is locked: that is toUid when extraText is empty, and otherwise the uid
        // under result.uid in the extraText JSON, where a missing or non-numeric value becomes 0.
        boolean bInner = orderData.toUid == UserSession.userId.longValue();
        if (StringUtils.isEmptySafe(orderData.extraText)) {
            if(ChatCache.getInstance().isLocked(orderData.toUid)){
                bInner = true;
            }
        } else {
            JSONObject jsonObj = JSONObject.parseObject(orderData.extraText);
            jsonObj = JsonUtils.getJsonObject(jsonObj, "result");
            if (jsonObj != null) {
                long toUid = StringUtils.parseLongOr(JsonUtils.getString(jsonObj, "uid"), 0L);
                if (ChatCache.getInstance().isLocked(toUid)) {
                    bInner = true;
                }
            }
        }

        // A kind of 2 turns status 5 into 6 and silences chatType; a flagged user session silences
        // chatType as well.
        int processResult = resolveOrderKind(orderData);
        if(processResult == 2) {
            if(orderData.sendStatus == 5) {
                orderData.sendStatus = 6;
            }
            if (chatType > 0) {
                chatType = 0;
            }
        }

        if(chatType >= 0 && UserSession.isFlagged()) {
            chatType = 0;
        }

        // A record with remote ext data returns false when MessageDao already has both flags for
        // its positive bl id and type. Charge info is parsed only for records that pass this
        // check.
        if(orderData.remoteExt != null) {
            orderData.parseBlInfo();
            if (orderData.blId > 0 && orderData.blType > 0) {
                if (MessageDao.hasBothFlags(orderData.toUid, orderData.blId, orderData.blType)) {
                    return false;
                }
            }
            orderData.parseChargeInfo();
        }

        // Records with a seqId or a lastAck get bizType 1 and skip classification, pricing,
        // prompts and saving; only the rest go through all of that here.
        if (orderData.seqId > 0) {
            orderData.bizType = 1;
        } else if (orderData.lastAck > 0) {
            orderData.bizType = 1;
        } else {
            // callStates 110 to 114 always get bizType 1.
            switch (orderData.callState) {
                case 110:
                case 111:
                case 112:
                case 113:
                case 114:
                    orderData.bizType = 1;
                    break;
            }
            // While bizType is still 0, an unread message runs the per-user classification below.
            // Any other unreadCount forces bizType 1, resets the friend and caches index 1.
            if (orderData.bizType == 0) {
                if (orderData.unreadCount == 1) {
                    switch (orderData.callState) {
                        // callStates 7 and 121 force bizType 1, reset the friend, cache index 1
                        // and broadcast a call end.
                        case 7:
                        case 121:
                            orderData.bizType = 1;
                            FriendService.resetFriend(orderData.toUid);
                            ChatCache.getInstance().putIndex(orderData.toUid, 1);
                            CallStateManager.broadcastCallEnd(orderData);
                            break;
                        default: {
                            if (SystemUserHelper.isSystemUser(orderData.toUid)) {
                                orderData.bizType = 1;
                            } else {
                                // A cached index of -1 means unknown. It becomes 1 when the user
                                // has stored orders, and otherwise the friend state from
                                // FriendService; the result is cached either way. Example: no
                                // cache and sumOrderCount 3 gives bizType 1. No cache, no orders
                                // and friend state 0 give 0, unless callState is 122, which lifts
                                // any value below 1 to 1.
                                int cachedFlag = ChatCache.getInstance().getIndex(orderData.toUid);
                                if(cachedFlag == -1) {
                                    if (MessageDao.sumOrderCount(orderData.toUid) > 0) {
                                        ChatCache.getInstance().putIndex(orderData.toUid, 1);
                                        cachedFlag = 1;
                                    } else {
                                        cachedFlag = FriendService.loadFriendState(orderData.toUid, 0);
                                        ChatCache.getInstance().putIndex(orderData.toUid, cachedFlag);
                                    }
                                }
                                if(orderData.callState == 122 && cachedFlag < 1) {
                                    orderData.bizType = 1;
                                } else {
                                    orderData.bizType = cachedFlag;
                                }
                            }
                        }
                    }
                } else if(orderData.bizType == 0) {
                    orderData.bizType = 1;
                    FriendService.resetFriend(orderData.toUid);
                    ChatCache.getInstance().putIndex(orderData.toUid, 1);
                }

                // A positive bizType is also written to the stored chat for that user.
                if (orderData.bizType > 0) {
                    MessageDao.updateFlag3ByChat(orderData.toUid, orderData.bizType);
                }
            }

            orderData.price = FriendService.getFriendValue(orderData.toUid, 0);

            // Messages for the own uid or a locked uid are stored with status 6.
            if(bInner) {
                orderData.sendStatus = 6;
            }

            // Prompts apply only to uids 1 to 69 and above 74, and only to unread messages.
            if((orderData.toUid > 0 && orderData.toUid < 70) || orderData.toUid > 74) {
                if (orderData.unreadCount == 1) {
                    // Settings values 1 and 3 enable the prompt, and the second setting picks the
                    // rule. If no user name is loaded yet, an id-index task is queued instead.
                    // Value 2 prompts any user at friend level 0, and value 1 prompts only users
                    // with memberType 2 at that level.
                    int remindmeA = ConfigStore.getSettingsSixthValue();
                    if(remindmeA == 1 || remindmeA == 3) {
                        int remindmeB = ConfigStore.getSettingsSeventhValue();
                        UserDetail detail = ChatCache.getInstance().loadUser(orderData.toUid, true);
                        if(detail == null || StringUtils.isEmptySafe(detail.name)){
                            //获取用户信息
                            TaskManager.getInstance().submitTask(TaskFactory.createIdIndexTask(orderData.toUid, remindmeB));
                        } else if (remindmeB == 2) {
                            if (FriendService.getFriendLevel(orderData.toUid) == 0) {
                                ChatMessageData newMessage;
                                // Prompt type 19 is used when verifyStatus is not 1, and 18
                                // otherwise. The prompt is saved as unread, the friend flag is
                                // set, and an event with the prompt's ids is posted.
                                if (detail.verifyStatus != 1) {
                                    newMessage = ChatSystemMessages.createPromptMessage(orderData.toUid, 19);
                                } else {
                                    newMessage = ChatSystemMessages.createPromptMessage(orderData.toUid, 18);
                                }
                                newMessage.unreadCount = 1;
                                MessageDao.saveMessage(newMessage);

                                FriendService.setFriendFlag(orderData.toUid, 1);

                                Intent intentMsg = new Intent();
                                intentMsg.putExtra("nofince", 168);
                                intentMsg.putExtra("", newMessage.seqId);
                                intentMsg.putExtra("localID", newMessage.timestamp);
                                intentMsg.putExtra("uid", newMessage.toUid);
                                EventBus.getDefault().postTo(179, intentMsg);
                            }
                        } else if (remindmeB == 1) {
                            if (detail.memberType == 2 && FriendService.getFriendLevel(orderData.toUid) == 0) {
                                ChatMessageData newMessage;
                                if (detail.verifyStatus != 1) {
                                    newMessage = ChatSystemMessages.createPromptMessage(orderData.toUid, 19);
                                } else {
                                    newMessage = ChatSystemMessages.createPromptMessage(orderData.toUid, 18);
                                }
                                newMessage.unreadCount = 1;
                                MessageDao.saveMessage(newMessage);

                                FriendService.setFriendFlag(orderData.toUid, 1);

                                Intent intentMsg = new Intent();
                                intentMsg.putExtra("nofince", 168);
                                intentMsg.putExtra("", newMessage.seqId);
                                intentMsg.putExtra("localID", newMessage.timestamp);
                                intentMsg.putExtra("uid", newMessage.toUid);
                                EventBus.getDefault().postTo(179, intentMsg);
                            }
                        }
                    }
                }
            }

            // The incoming record is saved after any prompt for it.
            MessageDao.saveMessage(orderData);
        }

        // A record whose timestamp is still 0 or less returns false, with no events, notification
        // or sound.
        if (orderData.timestamp > 0) {
            if (chatType > 0) {
                // A read message with callState 7 silences chatType.
                if(orderData.unreadCount == 0 && orderData.callState == 7) {
                    chatType = 0;
                }
            }

            int counterFlag;
            // A positive chatType is replaced by the user's count setting 3, zero stays zero, and
            // a negative value becomes counterFlag unchanged.
            if (chatType > 0) {
                counterFlag = UserSettingsDao.getCount3(3);
                chatType = counterFlag;
            } else if (chatType >= 0) {
                counterFlag = 0;
                chatType = 0;
            } else {
                counterFlag = chatType;
            }

            boolean hasOuterCount = orderData.seqId > 0;
            // Messages to the own uid or a locked uid get counterFlag 0, so no sound plays and the
            // notification receives 0.
            if(!bInner) {
                if (counterFlag > 0 && chatType > 0
                        && ((chatType == 1 && counterFlag == 2) || (chatType == 2 && counterFlag == 1))) {
                    counterFlag = 0;
                } else if (counterFlag <= 0 || chatType != 3 || counterFlag == 3) {
                    counterFlag = chatType;
                }
            } else {
                counterFlag = 0;
            }

            // Call states 110 and 111 post only their own event, and status 5 adds one to the
            // missed or the system counter; every other state takes the general path below.
            if (orderData.callState == 110) {
                Intent intentMsg = new Intent();
                intentMsg.putExtra("nofince", 168);
                intentMsg.putExtra("localID", orderData.timestamp);
                intentMsg.putExtra("state", orderData.sendStatus);
                EventBus.getDefault().postTo(181, intentMsg);

                if (orderData.sendStatus == 5) {
                    CallStateManager.addMissedCount(1);
                }
            } else if (orderData.callState == 111) {
                Intent intentMsg = new Intent();
                intentMsg.putExtra("nofince", 168);
                intentMsg.putExtra("localID", orderData.timestamp);
                intentMsg.putExtra("state", orderData.sendStatus);
                EventBus.getDefault().postTo(182, intentMsg);

                if (orderData.sendStatus == 5) {
                    CallStateManager.addSystemCount(1);
                }
            } else {
                // callState 118 with retryCount 0 sends a say-hello hint.
                if (orderData.callState == 118 && orderData.retryCount == 0) {
                    ChatSystemMessages.sendSayHelloHint(orderData.toUid);
                }

                // For unread active messages with profit, a payment prompt of type 13 is sent when
                // friend flag 0 is absent, and then the chat charge is applied. Without profit,
                // FriendService fills in the payment info instead.
                if (orderData.unreadCount == 1 && orderData.isActiveState()) {
                    PaymentChatInfo paymentChatInfo = new PaymentChatInfo();
                    if (orderData.hasProfit()) {
                        if (!FriendService.hasFriendFlag(orderData.toUid, 0)) {
                            //发送支付提示信息
                            ChatSystemMessages.sendTypedPrompt(orderData.toUid, 13);
                            FriendService.clearFriendState(orderData.toUid);
                        }
                        paymentChatInfo.setPaymentChat(orderData);
                        ChatPaymentHelper.applyChatCharge(orderData.toUid, paymentChatInfo);
                    } else {
                        FriendService.applyPaymentInfo(orderData.toUid, paymentChatInfo);
                    }
                }

                Intent intentMsg = new Intent();
                intentMsg.putExtra("nofince", 173);
                intentMsg.putExtra("localID", orderData.timestamp);
                intentMsg.putExtra("state", orderData.sendStatus);
                EventBus.getDefault().postTo(178, intentMsg);

                // This extra event goes out only for plain messages: no seqId, no lastAck and
                // bizType 0.
                if (orderData.seqId <= 0 && orderData.lastAck <= 0 && orderData.bizType == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("nofince", 171);
                    intent.putExtra("localID", orderData.timestamp);
                    intent.putExtra("state", orderData.sendStatus);
                    EventBus.getDefault().postTo(180, intent);
                }

                // Kind 0 posts no result event, and kind 2 skips the unread bookkeeping below.
                if(processResult != 0) {
                    Intent intentResult = new Intent();
                    intentResult.putExtra("nofince", 168);
                    intentResult.putExtra("", orderData.seqId);
                    intentResult.putExtra("localID", orderData.timestamp);
                    intentResult.putExtra("uid", orderData.toUid);
                    EventBus.getDefault().postTo(179, intentResult);
                }
                if (processResult != 2) {
                    if(orderData.unreadCount == 1) {
                        if(orderData.callState == 111) {
                            CallStateManager.addPendingCount(1);
                        } else if (!bInner) {
                            // An unread message from someone else is cached as a CallProgress
                            // record carrying seqId, lastAck and toUid.
                            CallProgress callInfo = new CallProgress();
                            callInfo.connectTime = orderData.seqId;
                            callInfo.duration = orderData.lastAck;

                            callInfo.update(orderData.toUid, 1);

                            callInfo.startTime = orderData.toUid;
                            CallStateManager.cacheRecord(callInfo, true);
                        }
                    }
                }
            }
            // A notification is shown only for unread plain messages while the app is in the
            // background, when user flag 2 allows it and the kind is not 2.
            if (processResult != 2 && orderData.unreadCount == 1 && !ActivityTracker.isForeground() && UserSettingsDao.isFlag2()) {
                if(orderData.seqId <= 0 && orderData.lastAck <= 0) {
                    NotificationHelper.showNewMsgNotification(counterFlag, orderData, false);
                }
            }
            // Sound plays when counterFlag is positive: flag 5 chooses sound type 6 or 0, and
            // counterFlag is passed along.
            if (counterFlag > 0) {
                if (UserSettingsDao.getFlag5()) {
                    com.torleto.platform.tools.NotificationHelper.getInstance().playSound(6, counterFlag);
                } else {
                    com.torleto.platform.tools.NotificationHelper.getInstance().playSound(0, counterFlag);
                }
            }
            return true;
        }
        return false;
    }
}
