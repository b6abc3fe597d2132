/*
 * Runs a one-to-one or group chat screen on top of ChatingView. It loads stored messages into a
 * ChatingAdapter, appends messages announced on the EventBus, and sends text, image, location and
 * voice messages through MessageDao and MessageManager, with a paid path when sending is limited.
 * Storage loads run through EventDispatcher listeners: the non-sticky branch queries storage and
 * calls sendToHandler, and the sticky branch applies the result to views. Recorder, player and bus
 * callbacks hand UI work to uiHandler by message code. The send counters, price, free-send state
 * and the voice queues cachedPayments and paidMessages are shared by all these paths.
 * setLaunchIntent must run before the rest, because it sets uid, groupId, myDetail and peerDetail.
 */
package com.torleto.client.ui.chat;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.R;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.storage.FriendService;
import com.torleto.client.storage.CallQuotaStore;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.RecordDao;
import com.torleto.client.storage.SettingsDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.cache.ZoneStore;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.asset.RecordInfo;
import com.torleto.client.model.location.LocationInfo;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.overt.PaymentChatInfo;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.model.user.FollowState;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.im.ChatPaymentHelper;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.im.MessageManager;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.service.PaymentService;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.client.tools.ChatActions;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageCacheHelper;
import com.torleto.client.tools.MessageTypes;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.tools.player.SoundStateListener;
import com.torleto.client.tools.player.VoiceRecorder;
import com.torleto.client.tools.player.RecordListener;
import com.torleto.client.tools.gift.GiftBarrageItem;
import com.torleto.client.tools.gift.GiftBarrageManager;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.ui.adapter.message.ChatingAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.PrivilegeDialog;
import com.torleto.client.widget.dialog.ListSelectDialog;
import com.torleto.client.widget.dialog.SayHelloDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.platform.enums.ActivityStatus;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatingActivity extends ChatingView {

    /**
     * Pull-to-refresh paging. The non-sticky branch loads up to 20 messages older than chatId,
     * adds them at the top of the adapter and passes the count on. The sticky branch then notifies
     * the adapter and stops the refresh spinner.
     */
    EventCallback loadHistoryListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            boolean update = false;
            if (!msg.sticky) {
                ArrayList<ChatMessageData> list = MessageDao.loadMessagesBefore(uid, chatId.longValue(), 20);
                if (list != null && list.size() > 0) {
                    // The first returned item is the one placed at the top, so its timestamp
                    // becomes the bound for the next page. For example, if it is T-50, the next
                    // pull asks for messages older than T-50.
                    chatId = list.get(0).timestamp;
                    // This only runs when no recent load has created the list yet. The page seeds
                    // the list before the adapter insert.
                    if (messageList == null) {
                        messageList = new ArrayList<>(list);
                    }
                    chatAdapter.insertItems(0, list, false);
                    update = true;
                }
                loadedCount = list.size();
                if (update && chatAdapter != null) {
                    // 更新
                    chatAdapter.rebuildDateIndexes();
                }
                // The loaded count goes back as the first argument of a new event. The sticky
                // branch reads it to tell the adapter how many rows now sit at position 0.
                msg.getDispatcher().enqueue(new EventMessage(Integer.valueOf(loadedCount), null));
                msg.getDispatcher().sendToHandler();
                if (loadedCount > 0) {
                    collectUnreadVoices(list);
                }
                // Only one-to-one chats mark messages read here. Groups report reads through
                // CallStateManager elsewhere.
                if (groupId <= 0L) {
                    markMessagesRead();
                }
            } else {
                // Sticky branch. With a count of 20, rows 0 to 19 are announced as inserted, and
                // handler code 3 then posts scrollToBottomRunnable. That runnable only scrolls
                // when scrollAgain is set.
                if (uiHandler != null && msg.getFirst() instanceof Integer) {
                    int count = (Integer) msg.getFirst();
                    if (count > 0) {
                        chatAdapter.notifyInserted(0, count);
                        uiHandler.sendEmptyMessage(3);
                    }
                }
                emptyDuideView.setVisibility(View.GONE);
                // The spinner is finished even when nothing was loaded, so an empty page does not
                // leave the refresh header stuck.
                refreshLayout.finishRefresh();
            }
        }
    };

    /**
     * First load of a conversation. The non-sticky branch fills sendCount and loads the latest 15
     * messages. The sticky branch builds the adapter over messageList, scrolls to the end and may
     * add the opening prompt for a brand-new chat.
     */
    EventCallback loadRecentListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                if (sendCount <= 0) {
                    // This is filled only while sendCount is still 0 or less, so a count already
                    // raised by sendMessage is kept. groupId 0 asks getSendCount(uid, 0), and
                    // groupId 42 asks getSendCount(42, 1).
                    sendCount = FriendService.getSendCount(groupId > 0L ? groupId : uid, groupId <= 0L ? 0 : 1);
                }
                // The list is replaced outright, so the clear() in loadRecentMessages only empties
                // the previous list object.
                messageList = MessageDao.loadMessagesByChat(uid, 15);
                int size = messageList == null ? 0 : messageList.size();
                if (size > 0) {
                    chatId = messageList.get(0).timestamp;
                    collectUnreadVoices(messageList);
                }
                msg.getDispatcher().sendToHandler();
                if (groupId <= 0L) {
                    markMessagesRead();
                } else {
                    CallStateManager.checkSession(groupId);
                }
            } else {
                chatAdapter = new ChatingAdapter(getBaseActivity(), messageList,
                        SettingsDao.isFlag3Set(), forcedFree, UserSession.isVisible());
                // The && operators bind before ||, so when forcedFree is true the peer is not
                // consulted. Otherwise prices are hidden only when the relation score is above
                // 200.0: a score of 250 hides them, and exactly 200 still shows them.
                if (forcedFree || peerDetail != null
                        && peerDetail.relation != null
                        && peerDetail.relation.score > 200.0) {
                    chatAdapter.setShowPrice(false);
                }
                if (recyclerView != null) {
                    recyclerView.setAdapter(chatAdapter);
                }
                chatAdapter.setEventListener(chatMenuListener);
                chatAdapter.rebuildDateIndexes();
                if (recyclerView != null && messageList != null && messageList.size() > 0) {
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
                scrollPending = false;
                scrollAgain = false;
                checkAutoIntroduce(groupId);
                // This storage check runs after checkAutoIntroduce. When no stored message exists
                // for uid, a prompt goes to the top, the chat is recorded as a first chat, and
                // freeHits becomes 1. checkChatLimit tests freeHits when freeMode is 1.
                if (!systemChat && MessageDao.loadMessagesByChat(uid, 15).size() < 1) {
                    insertSystemMessage(2);
                    FriendService.setFirstChat(uid, 1);
                    freeHits = 1;
                }
                locateMessage(Long.valueOf(autoMsgId));
                emptyDuideView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Turns VoiceRecorder callbacks into uiHandler codes: 13 for the animation, 12 to send, 14 to
     * switch the spinner, 8 for a tip, 6 for the timer text and 15 for the near-limit dialog.
     */
    RecordListener recordListener = new RecordListener() {
        @Override
        public void onRecordReady(VoiceRecorder file) {
            uiHandler.sendMessage(uiHandler.obtainMessage(13, Boolean.valueOf(true)));
        }

        @Override
        public void onRecordSuccess(VoiceRecorder file) {
            long duration = file.getDuration();
            // Recordings under 1000 ms are dropped with a tip. An 800 ms clip shows text1 and is
            // not sent. A 1500 ms clip posts code 12 to send it and then code 14 "LOADING".
            if (duration >= 1000L) {
                // The order [path, duration] must match handler case 12, which reads
                // objs[0].toString() and casts objs[1] to Long. The long autoboxes to Long when
                // placed in the array.
                Object[] objs = {file.getFilePath(), duration};
                if (uiHandler != null) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(12, objs));
                    uiHandler.sendMessage(uiHandler.obtainMessage(14, "LOADING"));
                }
            } else {
                Message message = new Message();
                message.what = 8;
                message.obj = UiUtils.getString(R.string.chating_recording_text1);
                if (uiHandler != null) {
                    uiHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onRecordAborted(boolean canceled) {
            // A user-cancelled recording ends silently. Only other aborts show text2.
            if (!canceled) {
                Message message = new Message();
                message.what = 8;
                message.obj = UiUtils.getString(R.string.chating_recording_text2);
                if (uiHandler != null) {
                    uiHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onRecordProgress(VoiceRecorder file, long millis, boolean finished) {
            if (recordTimeText != null) {
                // Milliseconds are truncated to whole seconds, so 52999 ms shows as 52.
                int seconds = (int) (millis / 1000L);
                if (uiHandler != null) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(6, CallStateManager.formatDuration((long) seconds)));
                    // 语音即将达到上限
                    if (seconds >= 52 && seconds < 60) {
                        // Seconds 52 to 59 each post code 15, so the warning dialog is re-shown on
                        // every tick in the last eight seconds before the 60 passed to
                        // startRecording. For example, 55000 ms posts 55.
                        uiHandler.sendMessage(uiHandler.obtainMessage(15, Integer.valueOf(seconds)));
                    }
                }
                int tick = seconds % 10;
            }
        }
    };

    SoundStateListener soundStateListener = new SoundStateListener() {
        @Override
        public void onStatusUpdated(SoundPlayer player, int state) {
            // States -1 and 2 both end playback and go to handler code 25, with the state in arg1.
            // State 1 marks playback started and sends code 26. Any other state is ignored.
            if (state != -1 && state != 2) {
                if (state == 1) {
                    voiceInProgress = true;
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(26);
                    }
                }
            } else {
                Message message = new Message();
                message.what = 25;
                message.arg1 = state;
                if (uiHandler != null) {
                    uiHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onStateChanged(SoundPlayer player, int value) {}

        @Override
        public void onProgress(SoundPlayer player, long position) {}
    };

    /**
     * Receives item actions from the adapter. Action 7 opens the gift panel through handler code
     * 19. Every other action is switched on, and obj carries an adapter position, a ServerTag, a
     * call type or a message, depending on the action.
     */
    IntEventCallback chatMenuListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int action, Object obj) {
            if (action != 7) {
                switch (action) {
                    case 4:
                    case 5:
                        if (chatAdapter != null) {
                            int position = (Integer) obj;
                            ChatMessageData cmd = chatAdapter.getMessage(position);
                            if (cmd != null) {
                                // Messages with unreadCount 0 open the current user's own profile.
                                // All others open the profile of cmd.toUid.
                                if (cmd.unreadCount == 0) {
                                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
                                            IntentFactory.idIndexIntent(UserSession.userId.longValue(), 0));
                                } else {
                                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_userInfo,
                                            IntentFactory.idIndexIntent(cmd.toUid, 0));
                                }
                            }
                        }
                        break;
                    case 15:
                        showItemMenu(((Integer) obj).intValue());
                        break;
                    case 16:
                        if (chatAdapter != null) {
                            int position = (Integer) obj;
                            ChatMessageData cmd = chatAdapter.getMessage(position);
                            if (cmd != null) {
                                openPrivateMessage(cmd);
                            }
                        }
                        break;
                    case 17:
                        // Stops playback only when something is actually playing. It also empties
                        // paidMessages, so the queue does not resume when the player reports the
                        // end.
                        if (audioController != null && voiceInProgress) {
                            soundPlayer.stop();
                            voiceInProgress = false;
                            AppController.application.setVoicePlaying(false);
                            resetPlayQueue(true);
                            if (chatAdapter != null) {
                                // The playing item is read before clearPlaying(), because its
                                // hashCode is needed to refresh that one row. If it is already
                                // null, refreshItem gets 0.
                                ChatMessageData cmd = chatAdapter.getPlayingItem();
                                chatAdapter.clearPlaying();
                                chatAdapter.refreshItem(cmd != null ? cmd.hashCode() : 0);
                            }
                        }
                        break;
                    case 26:
                        if (chatAdapter != null) {
                            int position = (Integer) obj;
                            ChatMessageData cmd = chatAdapter.getMessage(position);
                            if (cmd != null && cmd.extraObject instanceof LocationInfo) {
                                Intent intent = IntentFactory.locationInfoIntent((LocationInfo) cmd.extraObject);
                                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_map, intent);
                            }
                        }
                        break;
                    case 27:
                        // Actions embedded in message text arrive as a ServerTag. Tags not listed
                        // here are ignored.
                        if (obj instanceof ServerTag) {
                            switch ((ServerTag) obj) {
                                case appInside_SayHello: {
                                    SayHelloDialog dialog = new SayHelloDialog(getContext());
                                    dialog.bindUser(uid);
                                    dialog.show();
                                    break;
                                }
                                case appInside_openGift:
                                    showGiftPanel();
                                    break;
                                case appInside_talkCall:
                                    showCallMenu();
                                    break;
                                case appInside_privilege:
                                    // In forced-free mode the privilege request is sent at once.
                                    // Stored privilege info is reused with its id overwritten to
                                    // uid, or a bare request is sent when none is stored.
                                    if (forcedFree) {
                                        RecordInfo info = FriendService.getPrivilegeInfo(uid);
                                        if (info != null) {
                                            info.id = uid;
                                            ChatSystemMessages.sendPrivilegeRequestFrom(info);
                                        } else {
                                            ChatSystemMessages.sendPrivilegeRequest(uid);
                                        }
                                        break;
                                    }
                                    // flag12 is set by bus category 189. When it is 1, the status
                                    // is stored as 1 and the same request is sent; otherwise the
                                    // dialog is shown. peerDetail must be non-null on this path.
                                    if (peerDetail.relation != null && peerDetail.relation.flag12 == 1) {
                                        FriendService.updateStatus(uid, 1);
                                        RecordInfo info = FriendService.getPrivilegeInfo(uid);
                                        if (info != null) {
                                            info.id = uid;
                                            ChatSystemMessages.sendPrivilegeRequestFrom(info);
                                        } else {
                                            ChatSystemMessages.sendPrivilegeRequest(uid);
                                        }
                                        break;
                                    }
                                    showPrivilegeDialog();
                                    break;
                                case appInside_notify_ta_real:
                                    // notifiedRealAuth limits this tip and the system message to
                                    // once per screen instance.
                                    if (!notifiedRealAuth) {
                                        notifiedRealAuth = true;
                                        DialogHelper.showTipById(getContext(), R.string.invited_authentication);
                                        ChatSystemMessages.createMessage(uid);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 28:
                        if (obj instanceof ChatMessageData) {
                            ChatMessageData cmd = (ChatMessageData) obj;
                            // When the photo-tip preference is set, the message's timestamp and
                            // replayProfit are remembered and the picker opens. sendImage copies
                            // selectedProfit into the reply, and sendMessage uses
                            // selectedMessageId to settle the matching order. Otherwise a tips
                            // dialog of type 9 is shown for the same message.
                            if (UserTipsPrefs.isUserTipsSelectPhoto()) {
                                selectedMessageId = cmd.timestamp;
                                selectedProfit = cmd.replayProfit;
                                pickImages(false, 9);
                            } else {
                                TipsDialog tips = new TipsDialog(getContext(), 9);
                                tips.setData(cmd);
                                tips.setListener(eventListener);
                                tips.show();
                            }
                        }
                        break;
                    case 29:
                        if (chatAdapter != null) {
                            // Opens a private image or voice and schedules handler code 29 to
                            // remove it from the list. Refresh and load-more stay off while it is
                            // shown, so the list positions do not shift under the viewer.
                            touchIndex = (Integer) obj;
                            ChatMessageData cmd = chatAdapter.getMessage(touchIndex);
                            if (cmd != null && cmd.mediaInfo != null) {
                                // For images, removal is fixed at 10000 ms. For voices, it is the
                                // clip length plus 1000 ms, so a 4000 ms voice is removed after
                                // 5000 ms.
                                if (cmd.callState == 1) {
                                    // 图片
                                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(29, cmd), 10000L);
                                    privateMsgShowLayout.showPrivateImage(cmd, uid);
                                } else if (cmd.callState == 3) {
                                    // 语音，多加一秒再隐藏
                                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(29, cmd),
                                            cmd.mediaInfo.duration + 1000L);
                                    privateMsgShowLayout.showPrivateVoice(cmd, uid);
                                    playVoice(cmd, false);
                                }
                                refreshLayout.setEnableRefresh(false);
                                refreshLayout.setEnableLoadMore(false);
                            }
                        }
                        break;
                    case 30: {
                        int position = (Integer) obj;
                        ChatMessageData cmd = chatAdapter.getMessage(position);
                        // Stops playback only when the touched item is a voice (callState 3) and a
                        // voice is playing.
                        if (cmd != null && cmd.mediaInfo != null && cmd.callState == 3 && audioController != null
                                && voiceInProgress) {
                            soundPlayer.stop();
                            voiceInProgress = false;
                            AppController.application.setVoicePlaying(false);
                        }
                        break;
                    }
                    case 31: {
                        // Call type 1 is a voice call priced with voiceMoney and flag 0, and type
                        // 2 is a video call priced with videoMoney and flag 1. The CallJudge
                        // result chooses a tips dialog from 14 to 17, a direct call on CALL, or
                        // showCallDialog(19 or 18) for other results. Type 0 or less does nothing.
                        int callType = (Integer) obj;
                        if (callType > 0) {
                            switch (callType) {
                                case 1:
                                    // In each tips dialog, action 1 opens the step the judge asked
                                    // for, and action 2 starts the audio call anyway with argument
                                    // 0.
                                    switch (CallJudge.judgeMeSideStatus(peerDetail, myDetail)) {
                                        case ME_NEED_REAL: {
                                            TipsDialog tips = new TipsDialog(getContext(), 14,
                                                    Integer.valueOf(peerDetail.chatPrice.voiceMoney),
                                                    Integer.valueOf(0));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            ViewNavigator.getInstance().startView(
                                                                    ViewType.VUserPeopleAuthentication,
                                                                    getBaseActivity(), null);
                                                            break;
                                                        case 2:
                                                            startAudioCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case NEED_HEADURL_NORMAL: {
                                            TipsDialog tips = new TipsDialog(getContext(), 15,
                                                    Integer.valueOf(peerDetail.chatPrice.voiceMoney),
                                                    Integer.valueOf(0));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            ViewNavigator.getInstance().startView(
                                                                    ViewType.VUserUpdateHeader,
                                                                    getBaseActivity(), null);
                                                            break;
                                                        case 2:
                                                            startAudioCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case ME_NEED_SYSAUTH_LEVEL: {
                                            TipsDialog tips = new TipsDialog(getContext(), 16,
                                                    Integer.valueOf(peerDetail.chatPrice.voiceMoney),
                                                    Integer.valueOf(0));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            DeepLinkRouter.navigate(getContext(),
                                                                    ServerTag.open_applyAnchor, null);
                                                            break;
                                                        case 2:
                                                            startAudioCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case ME_NEED_CREATE_ALBUM: {
                                            TipsDialog tips = new TipsDialog(getContext(), 17,
                                                    Integer.valueOf(peerDetail.chatPrice.voiceMoney),
                                                    Integer.valueOf(0));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            ViewNavigator.getInstance().startView(
                                                                    ViewType.APublishUserAlbumPhoto,
                                                                    getBaseActivity(), null);
                                                            break;
                                                        case 2:
                                                            startAudioCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case CALL:
                                            startAudioCall(0);
                                            break;
                                        default:
                                            showCallDialog(19);
                                            break;
                                    }
                                    break;
                                case 2:
                                    // Mirrors the voice branch, but every path ends in
                                    // startVideoCall(0) and the fallback dialog is 18.
                                    switch (CallJudge.judgeMeSideStatus(peerDetail, myDetail)) {
                                        case ME_NEED_REAL: {
                                            TipsDialog tips = new TipsDialog(getContext(), 14,
                                                    Integer.valueOf(peerDetail.chatPrice.videoMoney),
                                                    Integer.valueOf(1));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            ViewNavigator.getInstance().startView(
                                                                    ViewType.VUserPeopleAuthentication,
                                                                    getBaseActivity(), null);
                                                            break;
                                                        case 2:
                                                            startVideoCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case NEED_HEADURL_NORMAL: {
                                            TipsDialog tips = new TipsDialog(getContext(), 15,
                                                    Integer.valueOf(peerDetail.chatPrice.videoMoney),
                                                    Integer.valueOf(1));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            ViewNavigator.getInstance().startView(
                                                                    ViewType.VUserUpdateHeader,
                                                                    getBaseActivity(), null);
                                                            break;
                                                        case 2:
                                                            startVideoCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case ME_NEED_SYSAUTH_LEVEL: {
                                            TipsDialog tips = new TipsDialog(getContext(), 16,
                                                    Integer.valueOf(peerDetail.chatPrice.videoMoney),
                                                    Integer.valueOf(1));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            DeepLinkRouter.navigate(getContext(),
                                                                    ServerTag.open_applyAnchor, null);
                                                            break;
                                                        case 2:
                                                            startVideoCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case ME_NEED_CREATE_ALBUM: {
                                            TipsDialog tips = new TipsDialog(getContext(), 17,
                                                    Integer.valueOf(peerDetail.chatPrice.videoMoney),
                                                    Integer.valueOf(1));
                                            tips.setListener(new TripleArgEventCallback() {
                                                @Override
                                                public void onTripleEvent(int action, Object obj, Object obj1,
                                                        Object obj2) {
                                                    switch (action) {
                                                        case 1:
                                                            ViewNavigator.getInstance().startView(
                                                                    ViewType.APublishUserAlbumPhoto,
                                                                    getBaseActivity(), null);
                                                            break;
                                                        case 2:
                                                            startVideoCall(0);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            tips.show();
                                            break;
                                        }
                                        case CALL:
                                            startVideoCall(0);
                                            break;
                                        default:
                                            showCallDialog(18);
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 32:
                        // The message's mediaUrl becomes the dialog remark only when it is
                        // non-empty.
                        if (obj instanceof ChatMessageData) {
                            String content = ((ChatMessageData) obj).mediaUrl;
                            PrivilegeDialog dialog = new PrivilegeDialog(getContext(), uid);
                            if (!StringUtils.isEmptySafe(content)) {
                                dialog.setRemark(content);
                            }
                            dialog.show();
                        }
                        break;
                    default:
                        break;
                }
            } else if (uiHandler != null) {
                uiHandler.sendEmptyMessage(19);
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds this object. Callbacks from the recorder, player and adapter post codes here, so
     * view work happens on that Looper.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 6: {
                    String text = (String) msg.obj;
                    if (text != null) {
                        if (radioProgress != null) {
                            radioProgress.setVisibility(View.GONE);
                        }
                        if (recordTimeText != null) {
                            recordTimeText.setText(text);
                            recordTimeText.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                case 8: {
                    String title = (String) msg.obj;
                    if (title != null) {
                        DialogHelper.showTip(getBaseActivity(), title);
                    }
                    break;
                }
                case 10:
                    if (chatAdapter != null) {
                        chatAdapter.clearPlaying();
                    }
                    break;
                case 19:
                    showGiftPanel();
                    break;
                // loadedCount is -1 after scrollToBottomRunnable has run once, so repeated code 3
                // messages do nothing until the next history load sets it again.
                case 3:
                    if (recyclerView != null && loadedCount >= 0) {
                        recyclerView.post(scrollToBottomRunnable);
                    }
                    break;
                case 4:
                    if (recyclerView != null && messageList != null) {
                        recyclerView.post(scrollToLatestRunnable);
                    }
                    break;
                // Recorded voices sent from here never carry the private flag argument. The
                // private state comes from privateVoiceCheck inside sendVoice.
                case 12:
                    if (msg.obj != null) {
                        Object[] objs = (Object[]) msg.obj;
                        sendVoice(objs[0].toString(), ((Long) objs[1]).longValue(), false);
                    }
                    break;
                case 13:
                    if (msg.obj != null) {
                        if ((Boolean) msg.obj) {
                            startRecordAnim();
                        } else {
                            stopRecordAnim();
                        }
                    }
                    break;
                // "LOADING" swaps the timer text for the spinner. Any other non-null text swaps
                // them back.
                case 14: {
                    String title = (String) msg.obj;
                    if (title != null) {
                        if ("LOADING".equals(title)) {
                            if (recordTimeText != null) {
                                recordTimeText.setVisibility(View.GONE);
                            }
                            if (radioProgress != null) {
                                radioProgress.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (recordTimeText != null) {
                                recordTimeText.setVisibility(View.VISIBLE);
                            }
                            if (radioProgress != null) {
                                radioProgress.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                }
                // lefts is always 52 to 59 from the recorder, so the check passes and the dialog
                // is shown with the formatted text6.
                case 15: {
                    int lefts = (Integer) msg.obj;
                    if (lefts >= 0) {
                        getProgressDialog2().setText3(UiUtils.formatString(R.string.chating_recording_text6,
                                new Object[]{}));
                        getProgressDialog2().show();
                    }
                    break;
                }
                case 16:
                    showRecordPanel(((Boolean) msg.obj).booleanValue());
                    break;
                // Playback ended. The flags are cleared before playNextQueued, because playVoice
                // stops the player whenever voiceInProgress is set. State 2 also plays the default
                // sound type 3.
                case 25:
                    voiceInProgress = false;
                    pendingVoice = false;
                    AppController.application.setVoicePlaying(false);
                    if (chatAdapter != null) {
                        chatAdapter.clearPlaying();
                    }
                    if (msg.arg1 == 2) {
                        com.torleto.platform.tools.NotificationHelper.getInstance().playSoundDefault(3);
                    }
                    playNextQueued(true);
                    break;
                case 26:
                    AppController.application.setVoicePlaying(true);
                    break;
                case 27:
                    // A path is played only when nothing is already playing.
                    if (!voiceInProgress) {
                        String path = (String) msg.obj;
                        if (!StringUtils.isEmptySafe(path)) {
                            voiceInProgress = true;
                            soundPlayer.playFile(path, true);
                        } else if (voiceInProgress) {
                            soundPlayer.stop();
                            voiceInProgress = false;
                        }
                    }
                    break;
                case 28:
                    if (msg.obj != null && msg.obj instanceof MediaInfo) {
                        sendImage((MediaInfo) msg.obj, false);
                    }
                    // 之后与 29 一样移除到期的私密消息
                case 29:
                    // The removal runs on the UI thread. It matches by timestamp, drops the
                    // message from both the private viewer and messageList, and returns after the
                    // first match.
                    if (msg.obj != null && msg.obj instanceof ChatMessageData
                            && messageList != null && messageList.size() > 0) {
                        getBaseActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < messageList.size(); i++) {
                                    if (messageList.get(i).timestamp == ((ChatMessageData) msg.obj).timestamp) {
                                        privateMsgShowLayout.removeMessage(((ChatMessageData) msg.obj).timestamp);
                                        messageList.remove(i);
                                        if (chatAdapter != null) {
                                            chatAdapter.notifyDataSetChanged();
                                        }
                                        return;
                                    }
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            // Every code, handled or not, is also passed to the base Handler.
            super.handleMessage(msg);
        }
    };

    /**
     * Restores the reading position after a history page is prepended. With 20 rows loaded, it
     * scrolls to position 19 and nudges 19 pixels up. It then sets loadedCount to -1 and clears
     * scrollAgain so that it acts once.
     */
    Runnable scrollToBottomRunnable = new Runnable() {
        @Override
        public void run() {
            if (scrollAgain) {
                recyclerView.scrollToPosition(loadedCount - 1);
                recyclerView.scrollBy(0, -19);
                loadedCount = -1;
                scrollAgain = false;
            }
        }
    };

    /**
     * Jumps to the newest row after a send or receive. It is posted to recyclerView so it runs
     * after the adapter change is laid out.
     */
    Runnable scrollToLatestRunnable = new Runnable() {
        @Override
        public void run() {
            if (chatAdapter != null) {
                recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(7);
                }
            }
        }
    };

    /**
     * Paid sending. The non-sticky branch asks PaymentService for chat payment info and carries
     * the pending message along as the third argument. The sticky branch either sends the message,
     * follows a returned link, or shows an error tip.
     */
    EventCallback sendChatListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // Without a pending message, an event whose second argument is false is queued. It
            // still reaches the sticky branch, where the first argument is checked.
            if (!msg.sticky) {
                if (msg != null && msg.getThird() instanceof ChatMessageData) {
                    EventMessage event = PaymentService.fetchChatInfo(uid);
                    event.setThird(msg.getThird());
                    msg.getDispatcher().enqueue(event);
                    msg.getDispatcher().sendToHandler();
                } else {
                    EventMessage event = new EventMessage();
                    event.setSecond(Boolean.valueOf(false));
                    msg.getDispatcher().enqueue(event);
                    msg.getDispatcher().sendToHandler();
                }
            } else {
                // A false first argument is a refusal: the server text is shown when present,
                // otherwise the generic network tip.
                if (msg.getFirst() != null) {
                    if (!(Boolean) msg.getFirst()) {
                        if (msg.getSecond() != null && !StringUtils.isEmptySafe(msg.getSecond().toString())) {
                            DialogHelper.showTip(getContext(), msg.getSecond().toString());
                        } else {
                            DialogHelper.showTipById(getContext(), R.string.http_network_response);
                        }
                        return;
                    }
                    if (msg.getSecond() != null) {
                        // Only the pair of PaymentChatInfo and message sends. The message is
                        // stamped with the current chatPrice and the balance adjusted by the same
                        // amount before sendMessage runs.
                        if (msg.getSecond() instanceof PaymentChatInfo && msg.getThird() instanceof ChatMessageData) {
                            paymentChatInfo.setSpendChat((PaymentChatInfo) msg.getSecond());
                            ChatMessageData message = (ChatMessageData) msg.getThird();
                            message.price = chatPrice;
                            UserSession.adjustBalance((double) chatPrice);
                            sendMessage(message, true, true);
                            return;
                        }
                        // A String reply is treated as a deep link and handled with handleLink.
                        // Anything else falls through to the network tip below.
                        if (msg.getSecond() instanceof String) {
                            DeepLinkRouter.handleLink(getContext(), (String) msg.getSecond(),
                                    true, null);
                            return;
                        }
                    }
                }
                DialogHelper.showTip(getContext(), UiUtils.getString(R.string.http_network_response));
            }
        }
    };

    /**
     * Bus id 179 listener. Each Intent carries a category in the "nofince" extra, and the switch
     * picks the update to apply to this chat. Intents of other types are ignored.
     */
    IdEventCallback pipingListener = new IdEventCallback() {
        @Override
        public void onEvent(Integer id, Object obj, Object extra) {
            if (obj instanceof Intent) {
                final Intent intent = (Intent) obj;
                int category = intent.getIntExtra("nofince", -1);
                // Categories 185, 186 and 29-style removals edit messageList on the UI thread
                // through runOnUiThread. The others act directly.
                switch (category) {
                    case 168:
                        onMessageReceived(intent);
                        break;
                    // A delivery status update applies only when a state is present. -1 means no
                    // state extra.
                    case 170: {
                        long gid = intent.getLongExtra("", 0L);
                        intent.getLongExtra("localId", 0L);
                        String msgId = intent.getStringExtra("msgID");
                        long fromUid = intent.getLongExtra("uid", 0L);
                        int state = intent.getIntExtra("state", -1);
                        String timer = intent.getStringExtra("timer");
                        if (state != -1) {
                            updateMessageStatus(msgId, gid, fromUid, state, timer);
                        }
                        break;
                    }
                    // The id list is passed to messageCallback through a fresh dispatcher, with
                    // the same callback on both sides.
                    case 171: {
                        EventDispatcher sender = new EventDispatcher();
                        sender.enqueueDeferred(new EventMessage(intent.getStringExtra("idList")));
                        sender.setCallbacks(messageCallback, messageCallback);
                        sender.dispatchDeferred();
                        break;
                    }
                    case 182: {
                        intent.getLongExtra("localId", 0L);
                        String msgId = intent.getStringExtra("msgID");
                        long fromUid = intent.getLongExtra("uid", 0L);
                        long gid = intent.getLongExtra("", 0L);
                        int percent = intent.getIntExtra("percent", -1);
                        String url = intent.getStringExtra("url");
                        String thumbUrl = intent.getStringExtra("thumbUrl");
                        // Upload progress is applied only with a message id, a positive percent,
                        // and either this peer's uid or this group id. A percent of 0 or a foreign
                        // chat is dropped.
                        if (!TextUtils.isEmpty(msgId) && percent > 0
                                && (uid == fromUid || gid == groupId)) {
                            updateMessageDetail(msgId, fromUid, gid, percent, url, thumbUrl);
                        }
                        break;
                    }
                    case 183:
                        showChatTips(false);
                        break;
                    // A positive step rewrites the free-chat flag, creating the relation if
                    // missing. Step 3 makes chat free and clears the send limit. Any other
                    // positive step restores the peer's chatCharge and re-checks the limit when it
                    // is above 0. The chat-card count is refreshed even when step is -1.
                    case 184: {
                        int step = intent.getIntExtra("step", -1);
                        if (step > 0) {
                            if (peerDetail.relation != null) {
                                peerDetail.relation.chatFree = step == 3;
                            } else {
                                peerDetail.relation = new FollowState();
                                peerDetail.relation.chatFree = step == 3;
                            }
                            // Example: step 3 sets chatPrice 0 and sendLimitReached false. Step 1
                            // with a chatCharge of 5 sets chatPrice 5 and calls
                            // updateSendLimit(false).
                            if (step == 3) {
                                chatPrice = 0;
                                sendLimitReached = false;
                            } else {
                                chatPrice = peerDetail.chatPrice.chatCharge;
                                if (chatPrice > 0) {
                                    updateSendLimit(false);
                                }
                            }
                        }
                        myDetail.chatCount = UserProfileDao.getChatCardCount();
                        break;
                    }
                    // Replaces the text of every message whose sessionKey matches. There is no
                    // early return, so duplicates with the same key are all updated.
                    case 185: {
                        final String msgId = intent.getStringExtra("");
                        final String content = intent.getStringExtra("content");
                        if (!StringUtils.isEmptySafe(msgId) && !StringUtils.isEmptySafe(content)
                                && messageList != null && messageList.size() > 0) {
                            getBaseActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < messageList.size(); i++) {
                                        if (messageList.get(i).sessionKey.equals(msgId)) {
                                            messageList.get(i).mediaUrl = content;
                                            chatAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    }
                    // With a message id, the first matching message gets the new content,
                    // callState 115 and retryCount 100052, and the case ends there. Only without a
                    // message id is talkCallId matched against message titles to set a positive
                    // call profit.
                    case 186: {
                        final String msgId = intent.getStringExtra("");
                        final String talkCallId = intent.getStringExtra("talkCallId");
                        if (!StringUtils.isEmptySafe(msgId)) {
                            if (messageList != null) {
                                getBaseActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < messageList.size(); i++) {
                                            if (messageList.get(i).sessionKey.equals(msgId)) {
                                                String content = intent.getStringExtra("content");
                                                messageList.get(i).mediaUrl = content;
                                                messageList.get(i).callState = 115;
                                                messageList.get(i).retryCount = 100052;
                                                chatAdapter.notifyDataSetChanged();
                                                return;
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        }
                        if (!StringUtils.isEmptySafe(talkCallId) && messageList != null) {
                            getBaseActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < messageList.size(); i++) {
                                        if (!StringUtils.isEmptySafe(messageList.get(i).title)
                                                && messageList.get(i).title.equals(talkCallId)) {
                                            float profit = intent.getFloatExtra("callProfitValue", 0.0F);
                                            if (profit > 0.0F) {
                                                messageList.get(i).replayProfit = profit;
                                                chatAdapter.notifyDataSetChanged();
                                            }
                                            return;
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    }
                    // Price changes are applied only for this peer and only when the new charge
                    // differs from the current one. That stops repeated broadcasts from posting
                    // repeated prompts.
                    case 187: {
                        String json = intent.getStringExtra("userChatTalkInfo");
                        long fromUid = intent.getLongExtra("info_uid", 0L);
                        if (fromUid > 0L && fromUid == uid && !StringUtils.isEmptySafe(json)) {
                            ChatPrice info = JsonUtils.parseObject(json, ChatPrice.class);
                            // For example, moving from 0 to 5 saves the range and posts prompt 14,
                            // and moving from 5 to 0 posts prompt 15. Setting the notify extra to
                            // anything but 1 saves without a prompt.
                            if (info != null && info.chatCharge != chatPrice) {
                                chatPrice = info.chatCharge;
                                UserProfileDao.saveRange(uid, info);
                                if (intent.getIntExtra("notify", 1) == 1) {
                                    if (chatPrice > 0) {
                                        ChatSystemMessages.sendTypedPrompt(uid, 14);
                                    } else {
                                        ChatSystemMessages.sendTypedPrompt(uid, 15);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Forced-free is a one-way switch for this screen: nothing here sets it back
                    // to false.
                    case 188:
                        forcedFree = true;
                        chatAdapter.setShowPrice(false);
                        break;
                    // The flag is set only for the open peer, and only when a relation object
                    // already exists.
                    case 189:
                        if (intent.getLongExtra("userId", 0L) == uid && peerDetail.relation != null) {
                            peerDetail.relation.flag12 = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // 收到新消息
        private void onMessageReceived(Intent intent) {
            // The message is loaded by its local id after the session check. Image, gift and order
            // messages are then post-processed by callState before being appended, scrolled to and
            // queued for voice playback.
            long gid = intent.getLongExtra("", 0L);
            long localId = intent.getLongExtra("localID", 0L);
            long fromUid = intent.getLongExtra("uid", 0L);
            if (gid == 0L) {
                if (pingTime > 0L) {
                    pingTime = 0L;
                    stopPing();
                }
                resetPing();
            }
            // Messages for any other peer or group stop here, before any storage read.
            if (!isCurrentSession(fromUid, gid)) {
                return;
            }
            ChatMessageData cmd = MessageDao.findMessageWithBlob(localId, true);
            if (cmd == null) {
                return;
            }
            // callState 1 is an image whose media status is set to 1. callState 7 plays the gift
            // animation only for unreadCount 1 addressed to uid while the activity is running,
            // parsing the content first when extraObject is empty.
            if (cmd.callState == 1) {
                if (cmd.mediaInfo != null) {
                    cmd.mediaInfo.mediaStatus = 1;
                }
            } else if (cmd.callState == 7) {
                if (cmd.unreadCount == 1 && cmd.toUid == uid) {
                    ItemDetail detail = null;
                    if (cmd.extraObject == null) {
                        ImMessageHelper.parseMessageContent(cmd);
                    }
                    if (cmd.extraObject != null && cmd.extraObject instanceof ItemDetail) {
                        detail = (ItemDetail) cmd.extraObject;
                    }
                    if (detail != null && getBaseActivity().status == ActivityStatus.Runing) {
                        playGiftAnimation(detail, false, false);
                    }
                }
            } else if (cmd.callState == 118) {
                // Gift orders from the peer with retryCount 0 are gathered in orderParams, which
                // sendText sends and clears. A gift with the same giftId as the first order bumps
                // its count and adds this timestamp. Any other gift starts a new order of type 5
                // with count 1.
                if (cmd.toUid != UserSession.userId.longValue()) {
                    OrderParamInfo order = new OrderParamInfo();
                    GiftItem gift = new GiftItem();
                    JSONObject object = JsonUtils.getJsonObject(JsonUtils.parseJsonObject(cmd.extraText), "result");
                    // Example: two messages for giftId 9 give one order with giftCount 2 and two
                    // ids. A following giftId 4 adds a second order, so sendText then takes the
                    // combined path.
                    if (cmd.retryCount == 0) {
                        ResponseParser.parseGiftItem(gift, JsonUtils.getJsonObject(object, "giftInfo"));
                        if (orderParams.size() > 0) {
                            if (orderParams.size() > 0) {
                                if (orderParams.get(0).getProduct().giftId == gift.giftId) {
                                    orderParams.get(0).getProduct().giftCount++;
                                    orderParams.get(0).addId(cmd.timestamp);
                                } else {
                                    gift.giftType = 5;
                                    gift.giftCount = 1;
                                    order.setProduct(gift);
                                    order.setOrderId(JsonUtils.getLongOr(object, "ordid", 0L).longValue());
                                    order.addId(cmd.timestamp);
                                    order.setPrice(JsonUtils.getFloatOr(object, "profitValue", 0.0F).floatValue());
                                    orderParams.add(order);
                                }
                            }
                        } else {
                            gift.giftType = 5;
                            gift.giftCount = 1;
                            order.setProduct(gift);
                            order.setOrderId(JsonUtils.getLongOr(object, "ordid", 0L).longValue());
                            order.addId(cmd.timestamp);
                            order.setPrice(JsonUtils.getFloatOr(object, "profitValue", 0.0F).floatValue());
                            orderParams.add(order);
                        }
                    }
                }
            } else if (cmd.callState == 120 && cmd.toUid != UserSession.userId.longValue()) {
                OrderParamInfo order = new OrderParamInfo();
                JSONObject object = JsonUtils.parseJsonObject(cmd.extraText);
                if (object != null) {
                    JSONObject result = JsonUtils.getJsonObject(object, "result");
                    if (cmd.retryCount == 1) {
                        order.setOrderId(JsonUtils.getLongOr(result, "ordid", 0L).longValue());
                        order.addId(cmd.timestamp);
                        pendingOrderParams.add(order);
                    }
                }
            }
            // Read marks are written only while the activity is running. A paused screen leaves
            // the message unread until resume or restart calls clearUnread.
            if (getBaseActivity().status == ActivityStatus.Runing) {
                markMessagesRead();
            }
            // An incoming active message clears awaitingSend, so the next send goes through the
            // sendLimitReached check again. Its profit is recorded and the chat charge re-applied.
            if (cmd.unreadCount == 1 && cmd.isActiveState()) {
                awaitingSend = false;
                if (paymentChatInfo != null) {
                    paymentChatInfo.clearSpend();
                }
                if (cmd.hasProfit()) {
                    if (paymentChatInfo == null) {
                        paymentChatInfo = new PaymentChatInfo();
                    }
                    paymentChatInfo.setPaymentChat(cmd);
                }
                if (paymentChatInfo != null) {
                    ChatPaymentHelper.applyChatCharge(uid, paymentChatInfo);
                }
            }
            // chatId becomes this message's timestamp when it is the only row, so later history
            // loads page from it.
            chatAdapter.addData(cmd);
            if (chatAdapter.getItemCount() == 1) {
                chatId = cmd.timestamp;
            }
            if (groupId <= 0L && !systemChat && CallStateManager.needsIntroduce(cmd, 0L, groupId)) {
                insertSystemMessage(0);
            }
            checkAutoIntroduce(groupId);
            if (CallStateManager.needsTip(groupId, 1L, systemChat, "", uid)) {
                insertTipMessage(2, "");
            }
            addUnreadVoice(cmd);
            if (recyclerView != null) {
                recyclerView.post(scrollToLatestRunnable);
            }
        }
    };

    // 当前会话：群 id、打开方式、收费与免费发送的状态
    long groupId = 0L;
    /**
     * groupMode mirrors groupId > 0 as read from the launch intent.
     */
    boolean groupMode = false;
    /**
     * Id of a message to jump to from the launch intent; -1 when none is given.
     */
    long autoMsgId = -1L;
    int sourceType = 0;
    String peerName;
    boolean systemChat = false;
    /**
     * Set by setLaunchIntent so that the first resume after launch skips clearUnread. Later
     * resumes clear unread as usual.
     */
    boolean intentHandled = false;
    /**
     * scrollPending is set while the first load runs and cleared when the adapter is built.
     * scrollAgain gates scrollToBottomRunnable.
     */
    boolean scrollPending = false, scrollAgain = false;
    /**
     * Size of the last history page, or -1 after the post-load scroll has used it.
     */
    int loadedCount = 0;
    /**
     * Sends made on this screen instance. It drives the prompts after the first and fourth send
     * and the free-send limit in checkChatLimit.
     */
    int sessionSendCount = 0;
    // the index of each message sent in this chat today (the send limit counts them in dailySendCount)
    int sendCount = 0;
    /**
     * Set after any send, cleared when the peer replies with an active message. While it is set,
     * sends bypass the paid path even when sendLimitReached is true.
     */
    boolean awaitingSend = false;
    boolean chargeEnabled = false;
    int chargeMode = 0, chargeSource = 0;
    /**
     * Per-message charge. It is 0 when chat is free, and a positive value makes afterMessageSent
     * update the send limit.
     */
    int chatPrice = 0;
    /**
     * When true, the nickname check in sendMessage is skipped, prices are hidden, and privilege
     * requests are sent without a dialog.
     */
    boolean forcedFree = false;
    /**
     * freeMode chooses the free-limit rule, freeLimit of -1 disables it, and freeHits set to 1
     * enables mode 1.
     */
    int freeMode = 0, freeLimit = -1, freeHits = 0;
    boolean pingActive = false;
    long pingTime = 0L, lastActiveTime = 0L;
    /**
     * Guards the real-name invitation so it is sent once per screen.
     */
    boolean notifiedRealAuth = false;

    /**
     * Registers this object as its own chat helper in the base view.
     */
    public ChatingActivity(BaseActivity activity) {
        super(activity);
        setChatHelper(this);
    }

    /**
     * The launch intent is processed before bus listeners are registered. Registration still
     * happens when setLaunchIntent returns early.
     */
    @Override
    public void bindData(Object data) {
        super.bindData(data);
        setLaunchIntent(getIntent2());
        registerEventListeners();
    }

    /**
     * Reads the peer and group from the intent, loads both profiles, builds the views and starts
     * the first load. A failed login check returns before intentHandled is set, so nothing else
     * runs.
     */
    @Override
    public void setLaunchIntent(Intent intent) {
        BaseActivity activity = getBaseActivity();
        if (!UserSession.requireLogin(activity, true, true, 1)) {
            return;
        }
        intentHandled = true;
        sourceType = intent.getIntExtra("", 0);
        peerName = intent.getStringExtra("name");
        // The uid extra may arrive as a long or as a string. A missing long falls back to parsing
        // the string, so "123" yields 123 and unparsable text yields 0.
        uid = intent.getLongExtra("uid", 0L);
        if (uid < 1L) {
            uid = StringUtils.parseLongOr(intent.getStringExtra("uid"), 0L);
        }
        myDetail = UserProfileDao.loadProfileOptional(UserSession.userId.longValue(), true);
        peerDetail = UserProfileDao.loadProfileOptional(uid, false);
        if (SystemUserHelper.isSystemUser(uid)) {
            systemChat = true;
        } else {
            systemChat = false;
            // 10800000 ms is three hours. A stored profile older than that since lastOnlineAt is
            // refreshed from the server; a fresher one only re-applies its saved state.
            if (peerDetail != null) {
                // 资料超过3小时则刷新
                if (System.currentTimeMillis() - peerDetail.lastOnlineAt > 10800000L) {
                    refreshPeerInfo();
                } else {
                    handleUserState(peerDetail.lastScore);
                }
            } else {
                refreshPeerInfo();
            }
        }
        groupId = intent.getLongExtra("", 0L);
        groupMode = groupId > 0L;
        autoMsgId = intent.getLongExtra("automsgid", -1L);
        // The open error is raised after both profiles were loaded. With neither a group nor a
        // peer id, the screen stops before building views.
        if (groupId <= 0L && uid <= 0L) {
            Toast.makeText(getBaseActivity(), UiUtils.getString(R.string.chating_open_error), Toast.LENGTH_SHORT).show();
            return;
        }
        initViews();
        FaceHelper.setDefaultText(titleText, peerDetail != null ? peerDetail.resolveDisplayName(false, peerName) : peerName);
        missMessageBar.setIds(uid, 0L, 0L);
        // The second callback loads the chat config, takes chatPrice from unreadFromServer and
        // calls sendToHandler, the same hand-off the listener pairs make. The first does the view
        // setup: tips, gift barrage, net state (3 when the IM session is online, else 1) and the
        // first message load.
        EventDispatcher sender = new EventDispatcher();
        sender.setCallbacks(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                showChatTips(true);
                GiftBarrageManager.init(getContext());
                GiftBarrageManager.setContainer(giftBarrageLayout);
                if (NimSessionManager.getInstance().isOnline()) {
                    setNetState(3);
                } else {
                    setNetState(1);
                }
                loadRecentMessages();
            }
        }, new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                loadChatConfig();
                chatPrice = unreadFromServer;
                msg.getDispatcher().sendToHandler();
            }
        });
        sender.dispatchDeferred();
        initListeners();
        super.setLaunchIntent(intent);
    }

    /**
     * Leaving the screen stops voice playback, the record animation and the playing mark, and
     * unregisters the proximity sensor listener, if any, so nothing keeps running in the
     * background.
     */
    @Override
    public void pause() {
        super.pause();
        if (audioController != null && voiceInProgress) {
            soundPlayer.stop();
            voiceInProgress = false;
            AppController.application.setVoicePlaying(false);
        }
        if (pingActive) {
            stopPing();
        }
        lastActiveTime = 0L;
        stopRecordAnim();
        resetPing();
        stopPlayingItem();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Coming back from a stopped state always clears notifications and unread marks.
     */
    @Override
    public void restart() {
        clearUnread();
        super.restart();
    }

    /**
     * The resume right after launch only resets intentHandled, because the launch path already
     * marks messages read in loadRecentListener.
     */
    @Override
    public void resume() {
        if (intentHandled) {
            intentHandled = false;
        } else {
            clearUnread();
        }
        super.resume();
    }

    /**
     * Resets the scroll flags and the old list, then reloads the latest messages. The
     * missed-message bar is zeroed and refreshed at the same time.
     */
    void loadRecentMessages() {
        scrollPending = true;
        scrollAgain = false;
        if (messageList != null) {
            messageList.clear();
        }
        EventDispatcher sender = new EventDispatcher();
        sender.setCallbacks(loadRecentListener, loadRecentListener);
        sender.dispatchDeferred();
        missMessageBar.setIds(0L, 0L, 0L);
        missMessageBar.updateBadge(true);
        missMessageBar.refresh();
    }

    /**
     * Each call loads one page of up to 20 messages older than chatId.
     */
    public void loadHistoryMessages() {
        EventDispatcher sender = new EventDispatcher();
        sender.setCallbacks(loadHistoryListener, loadHistoryListener);
        sender.dispatchDeferred();
    }

    void showRecordPanel(boolean visible) {
        if (visible) {
            if (recordLayout != null) {
                recordLayout.setVisibility(View.VISIBLE);
            }
            soundRecordingLayout.setBackgroundResource(R.drawable.shape_chating_sound_record_sel);
            if (uiHandler != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(14, "LOADING"));
            }
            soundText.setText(UiUtils.getString(R.string.chating_recording_text4));
            soundText.setTextColor(Color.WHITE);
            if (audioController != null && voiceInProgress) {
                // 切换到录音，将语音暂停
                soundPlayer.stop();
                voiceInProgress = false;
                stopPlayingItem();
            }
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(26);
            }
            stopPlayingItem();
            if (audioController != null) {
                audioController.startRecording(60);
            }
        } else {
            if (recordLayout != null) {
                recordLayout.setVisibility(View.GONE);
            }
            // On release, cancelRecord chooses between discarding the clip and finishing it
            // normally.
            if (cancelRecord) {
                if (audioController != null) {
                    audioController.cancelRecording();
                }
            } else if (audioController != null) {
                audioController.stopRecording();
            }
            soundRecordingLayout.setBackgroundResource(R.drawable.shape_chating_sound_record);
            recordTimeText.setText("");
            recordTimeText.setVisibility(View.GONE);
            soundText.setText(UiUtils.getString(R.string.chating_recording_text5));
            soundText.setTextColor(UiUtils.getColor(R.color.app_default_text_color));
            if (uiHandler != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(13, Boolean.valueOf(false)));
            }
        }
    }

    /**
     * Clearing the playing mark goes through uiHandler code 10, so the adapter is changed on the
     * handler's thread.
     */
    private void stopPlayingItem() {
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(10);
        }
    }

    /**
     * The drawable is cached on first use. The view background must be an AnimationDrawable, or
     * the cast throws ClassCastException.
     */
    private void startRecordAnim() {
        if (recordingView != null) {
            if (recordAnimation == null) {
                recordAnimation = (AnimationDrawable) recordingView.getBackground();
            }
            recordAnimation.start();
        }
    }

    private void stopRecordAnim() {
        // 停止录音提示UI
        if (recordAnimation != null && recordAnimation.isRunning()) {
            recordAnimation.stop();
        }
    }

    /**
     * A private image opens in the pager with the private checkbox visible and the bottom button
     * shown. A private voice is played at once, as a manual (non-auto) play.
     */
    private void openPrivateMessage(ChatMessageData msgData) {
        if (msgData != null) {
            if (msgData.callState == 1) {
                if (msgData.mediaInfo != null) {
                    privateVoiceCheck.setVisibility(View.VISIBLE);
                    mediaPickLayout.setCurrentItemRequestDataObj(msgData);
                    mediaPickLayout.setCurrentRequestItem(msgData.mediaInfo);
                    mediaPickLayout.setShowBottomBtn(true);
                    mediaPickLayout.setupPager();
                }
            } else if (msgData.callState == 3) {
                playVoice(msgData, false);
            }
        }
    }

    private void locateMessage(Long msgId) {
        msgId.longValue();
    }

    /**
     * Builds a long-press menu for one message. The message and its position travel on the dialog
     * as tag and content, so the listener acts on the item that was pressed.
     */
    public void showItemMenu(int position) {
        if (chatAdapter == null) {
            return;
        }
        ChatMessageData cmd = chatAdapter.getMessage(position);
        if (cmd == null) {
            return;
        }
        // Buttons: 4 when the server id is known; 0 to resend for unreadCount 0 with status 0 or
        // 4; 1 to copy plain text (callState 0); 3 to delete always; 5 to withdraw. Withdraw needs
        // unreadCount 0, status not 8, and fewer than 120 seconds since cmd.duration: with
        // duration 1000, now 1100 shows it and now 1130 hides it.
        ArrayList<DialogButton> list = new ArrayList<>(4);
        if (cmd.serverMsgId > 0L) {
            list.add(new DialogButton(4, UiUtils.getString(R.string.chating_item_menu_lookinfo)));
        }
        if (cmd.unreadCount == 0 && (cmd.sendStatus == 0 || cmd.sendStatus == 4)) {
            list.add(new DialogButton(0, UiUtils.getString(R.string.chating_item_menu_resend)));
        }
        if (cmd.callState == 0) {
            list.add(new DialogButton(1, UiUtils.getString(R.string.chating_item_menu_copy)));
        }
        list.add(new DialogButton(3, UiUtils.getString(R.string.chating_item_menu_del)));
        // 两分钟内可撤回
        if (cmd.unreadCount == 0 && System.currentTimeMillis() / 1000L - cmd.duration < 120L && cmd.sendStatus != 8) {
            list.add(new DialogButton(5, UiUtils.getString(R.string.chating_item_menu_withdraw)));
        }
        ListSelectDialog dialog = new ListSelectDialog(getBaseActivity());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setItems(list);
        dialog.setTag(cmd);
        dialog.setContent(Integer.valueOf(position));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOperateListener(new ListSelectDialog.OnOperateListener() {
            @Override
            public void onOperate(int action, ListSelectDialog dialog, Object obj, Object obj1) {
                // Action 5 is handled outside the switch. Actions with no case do nothing.
                int index = (Integer) dialog.getContent();
                ChatMessageData data = (ChatMessageData) dialog.getTag();
                if (action != 5) {
                    switch (action) {
                        case 0:
                            resendMessage(data, index);
                            break;
                        // Copying puts mediaUrl, which holds the message text, on the system
                        // clipboard.
                        case 1:
                            ((ClipboardManager) getBaseActivity().getSystemService("clipboard")).setText(data.mediaUrl);
                            break;
                        case 3:
                            deleteMessage(data, index, false);
                            break;
                        default:
                            break;
                    }
                } else {
                    withdrawMessage(data, index);
                }
            }
        });
        dialog.show();
    }

    /**
     * Only messages in status 0 or 4 are resent. Offline, the tip is shown and the status stays as
     * it was, but the resend calls still run.
     */
    private void resendMessage(ChatMessageData cmd, int position) {
        if (cmd.sendStatus == 0 || cmd.sendStatus == 4) {
            if (!NetworkState.isNetworkAvailable(false)) {
                DialogHelper.showTipById(getBaseActivity(), R.string.chating_send_msg_error_relay);
            } else {
                cmd.sendStatus = 0;
            }
            // Messages without a server id have their stored status and time reset, so a reload
            // shows the current state.
            if (cmd.serverMsgId <= 0L) {
                MessageDao.updateStatusAndTime(cmd.timestamp, cmd.sendStatus, 0L);
            }
            // Position -1 means the caller has no row, as in the reconnect loop, so the whole list
            // is refreshed instead of one item.
            if (position == -1) {
                refreshList();
            } else {
                chatAdapter.notifyItemChanged(position);
            }
            CallStateManager.prepareResend(cmd);
            CallStateManager.resend(cmd);
        }
    }

    /**
     * Deletes a message from storage and usually from the list, then posts category 174 on bus 178
     * with the timestamp of the message that is now the neighbour. keepInList true keeps the row
     * and reports the deleted message's own timestamp.
     */
    private void deleteMessage(ChatMessageData cmd, int position, boolean keepInList) {
        if (cmd != null && messageList != null) {
            // The second argument is true when this is the last message in the list. The third is
            // true for a message addressed to the current user with unreadCount 1. IM history and
            // a cached image are removed only when the storage delete succeeds.
            if (MessageDao.removeMessage(cmd.timestamp, messageList.size() <= 1,
                    cmd.unreadCount == 1 && cmd.toUid == UserSession.userId)) {
                ImMessageHelper.deleteChatHistory(cmd.imMessage);
                if (cmd.mediaInfo != null && cmd.callState == 1) {
                    ImageCacheHelper.remove(cmd.mediaInfo.url);
                }
            }
            if (!keepInList) {
                chatAdapter.remove(position);
                if (chatAdapter != null) {
                    chatAdapter.rebuildDateIndexes();
                }
                // After removal, position points at the row above the deleted one. Deleting row 5
                // reports row 4's timestamp.
                position--;
            }
            Intent intent = new Intent();
            intent.putExtra("nofince", 174);
            intent.putExtra("", groupId);
            intent.putExtra("uid", cmd.toUid);
            // With no row above (position below 0) or an empty list, -2 and the current time are
            // reported instead. Deleting row 0 gives -2.
            if (messageList != null && messageList.size() > 0 && position >= 0) {
                intent.putExtra("", (!keepInList ? messageList.get(position) : cmd).timestamp);
            } else {
                intent.putExtra("", -2L);
                intent.putExtra("timer", DateUtils.formatNow());
            }
            EventBus.getDefault().postTo(178, intent);
        }
    }

    /**
     * Withdrawing needs the network. It sends the withdraw notice by sessionKey, rewrites the
     * stored text, re-sets the same object in the list, posts category 181 on bus 178 and redraws.
     */
    private void withdrawMessage(ChatMessageData cmd, int position) {
        if (NetworkState.isNetworkAvailable(false)) {
            if (cmd != null && messageList != null) {
                ChatSystemMessages.sendTextMessage(cmd.toUid, cmd.sessionKey);
                MessageDao.updateMessageText(cmd, UiUtils.formatString(R.string.chat_withdraw_msg, new Object[]{}));
                if (chatAdapter != null) {
                    messageList.set(position, cmd);
                    Intent intent = new Intent();
                    intent.putExtra("uid", cmd.toUid);
                    intent.putExtra("", cmd.sessionKey);
                    intent.putExtra("nofince", 181);
                    EventBus.getDefault().postTo(178, intent);
                    chatAdapter.notifyDataSetChanged();
                }
            }
        } else {
            DialogHelper.showTip(getContext(), UiUtils.getString(R.string.calling_status_call_network_error));
        }
    }

    /**
     * Collects unread voice messages (callState 3, unreadCount 1, retryCount 1) into a
     * timestamp-keyed map. The method is synchronized because both load listeners call it.
     */
    private synchronized void collectUnreadVoices(ArrayList<ChatMessageData> list) {
        if (list != null) {
            LinkedHashMap<Long, ChatMessageData> map = new LinkedHashMap<>(1);
            int size = list.size();
            for (int i = 0; i < size; i++) {
                ChatMessageData cmd = list.get(i);
                if (cmd != null && cachedPayments != null && cmd.callState == 3 && cmd.unreadCount == 1
                        && cmd.retryCount == 1) {
                    map.put(cmd.timestamp, cmd);
                }
            }
            // The new entries are put first, then putAll adds the old cached ones. A key already
            // present keeps its first position, so this page's messages lead and older cached
            // entries follow.
            if (map.size() > 0) {
                if (cachedPayments == null) {
                    cachedPayments = map;
                } else {
                    map.putAll(cachedPayments);
                    cachedPayments.clear();
                    cachedPayments = map;
                }
            }
        }
    }

    /**
     * Fills the play queue with cached unread voices newer than localId, skipping private
     * messages. For a tap on timestamp 100, entries 120 and 150 are queued and 90 is not.
     */
    private void queueUnreadVoicesAfter(long localId, boolean enabled) {
        if (enabled && cachedPayments != null && paidMessages != null) {
            for (Map.Entry<Long, ChatMessageData> entry : cachedPayments.entrySet()) {
                if (entry != null) {
                    ChatMessageData value = entry.getValue();
                    if (value != null && value.timestamp > localId && value.callState == 3 && value.unreadCount == 1
                            && value.retryCount == 1 && !MessageTypes.isPrivateMsg(value)) {
                        paidMessages.put(value.timestamp, value);
                    }
                }
            }
        }
    }

    /**
     * paidMessages is created on first use. An existing queue is emptied only when clear is true.
     */
    private void resetPlayQueue(boolean clear) {
        if (paidMessages == null) {
            paidMessages = new LinkedHashMap<>(1);
        } else if (clear) {
            paidMessages.clear();
        }
    }

    /**
     * Plays the first queued voice that has media and reports true. playVoice removes it from the
     * queue, so the next end-of-playback (handler code 25) moves to the following entry. Queue [A,
     * B] plays A, then B, then returns false.
     */
    private boolean playNextQueued(boolean enabled) {
        if (paidMessages != null && paidMessages.size() > 0 && enabled) {
            for (Map.Entry<Long, ChatMessageData> entry : paidMessages.entrySet()) {
                if (entry != null) {
                    ChatMessageData value = entry.getValue();
                    if (value != null && value.mediaInfo != null) {
                        playVoice(value, true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Plays one voice and manages the auto-play queue. A manual tap on an unread voice rebuilds
     * the queue from the newer unread voices, marks the voice read, and lets later arrivals join
     * the queue.
     */
    private void playVoice(ChatMessageData cmd, boolean autoPlay) {
        if (cmd != null && cmd.mediaInfo != null) {
            if (!StringUtils.isEmptySafe(cmd.mediaInfo.localPath)) {
                if (voiceInProgress) {
                    soundPlayer.stop();
                }
                // retryCount 1 with unreadCount 1 marks an unheard voice. A queued auto-play skips
                // the queue reset here and keeps the remaining entries.
                if (cmd.unreadCount == 1 && cmd.retryCount == 1) {
                    if (!autoPlay) {
                        resetPlayQueue(false);
                    }
                    // The queue is rebuilt only when a different voice is tapped. Tapping the same
                    // voice again keeps the existing queue.
                    if (lastMessageId != cmd.timestamp && !autoPlay) {
                        resetPlayQueue(true);
                        queueUnreadVoicesAfter(cmd.timestamp, !autoPlay);
                    }
                    lastMessageId = cmd.timestamp;
                    pendingVoice = true;
                    // Setting retryCount to 0 marks the voice as heard. It is stored so the
                    // message does not re-enter the queue after a reload.
                    cmd.retryCount = 0;
                    MessageDao.updateExtraFlagById(Long.valueOf(cmd.timestamp), cmd.retryCount);
                } else {
                    // Playing a voice that was already heard ends any auto-play queue.
                    resetPlayQueue(true);
                }
                if (paidMessages != null && paidMessages.containsValue(cmd)) {
                    paidMessages.remove(Long.valueOf(cmd.timestamp));
                }
                if (MediaManager.fileExists(cmd.mediaInfo.localPath, true)) {
                    soundPlayer.playFile(cmd.mediaInfo.localPath, true);
                }
                if (chatAdapter != null && !MessageTypes.isPrivateMsg(cmd)) {
                    chatAdapter.setPlayingItem(cmd);
                    chatAdapter.refreshItem(cmd.hashCode());
                }
            } else {
                // Without a local file, the status and media status are reset so the row shows as
                // pending, and code 7 is posted.
                cmd.sendStatus = 0;
                cmd.mediaInfo.mediaStatus = 1;
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(7);
                }
            }
        }
    }

    /**
     * Unheard, non-private voices always join the cache. They join the play queue only while a
     * manual play has started auto-play (pendingVoice).
     */
    private void addUnreadVoice(ChatMessageData cmd) {
        if (cmd != null && cmd.callState == 3 && cmd.retryCount == 1 && cmd.unreadCount == 1
                && !MessageTypes.isPrivateMsg(cmd)) {
            if (cachedPayments != null) {
                cachedPayments.put(cmd.timestamp, cmd);
            }
            if (pendingVoice && paidMessages != null) {
                paidMessages.put(cmd.timestamp, cmd);
            }
        }
    }

    /**
     * Category 173 on bus 178 carries the group id, local id and peer of a changed message for
     * other listeners.
     */
    public void notifyMessageUpdated(ChatMessageData msg) {
        Intent intent = new Intent();
        intent.putExtra("nofince", 173);
        intent.putExtra("", groupId);
        intent.putExtra("localID", msg.timestamp);
        intent.putExtra("uid", msg.toUid);
        EventBus.getDefault().postTo(178, intent);
    }

    /**
     * Always returns true. chatId is set only when no anchor exists yet, so an existing paging
     * position is kept.
     */
    boolean insertMessageAtTop(ChatMessageData msg) {
        if (messageList == null) {
            messageList = new ArrayList<ChatMessageData>();
        }
        chatAdapter.addData(0, msg);
        if (chatId <= 0L) {
            chatId = msg.timestamp;
        }
        if (chatAdapter != null) {
            chatAdapter.addLastDateIndex();
        }
        return true;
    }

    boolean appendMessage(ChatMessageData msg) {
        if (messageList == null) {
            messageList = new ArrayList<ChatMessageData>();
        }
        chatAdapter.addData(msg);
        if (chatId <= 0L) {
            chatId = msg.timestamp;
        }
        if (chatAdapter != null) {
            chatAdapter.addLastDateIndex();
        }
        return true;
    }

    /**
     * The input is converted from face markup to plain text before sending and then cleared.
     */
    void sendInputText() {
        hasTextInput = false;
        sendText(FaceHelper.toPlainText(editInput.getText()));
        editInput.setText("");
    }

    void sendText(String msg) {
        if (checkBanned()) {
            return;
        }
        // A blocked send puts the text back into the input, so the user does not lose it.
        if (checkChatLimit()) {
            FaceHelper.setFaceText(editInput, msg);
            return;
        }
        ChatMessageData cmd = ChatSystemMessages.createSessionMessage(uid, groupId, 0L, msg);
        // Free path when a reply is awaited or the limit is not reached; otherwise the paid path.
        // The same rule is used in sendImage, sendLocation and sendVoice.
        if (awaitingSend || !sendLimitReached) {
            sendMessage(cmd, true, true);
        } else {
            sendPaidMessage(cmd);
        }

        // Gift orders gathered from incoming messages are sent with the text. A single order with
        // count 1 goes through sendGift, and any other shape goes through sendGifts. orderParams
        // is emptied either way.
        if (orderParams != null && orderParams.size() == 1) {
            if (orderParams.get(0).getProduct().giftCount == 1) {
                // 单个
                ChatActions.sendGift(orderParams.get(0), uid);
                orderParams.clear();
            } else {
                // 组合
                ChatActions.sendGifts(orderParams, uid);
                orderParams.clear();
            }
        } else if (orderParams != null && orderParams.size() > 1) {
            ChatActions.sendGifts(orderParams, uid);
            orderParams.clear();
        }
    }

    public void sendImage(MediaInfo media, boolean forceSend) {
        if (checkBanned()) {
            return;
        }
        if (checkChatLimit()) {
            return;
        }
        ChatMessageData cmd = ChatSystemMessages.createSessionMessage(uid, groupId, 0L,
                UiUtils.getString(R.string.chating_msg_type_img));
        cmd.mediaInfo = media;
        cmd.callState = 1;
        cmd.mediaInfo.mediaStatus = 1;
        // When replying to a remembered message, the reply carries that message's profit.
        if (selectedMessageId > 0L) {
            cmd.replayProfit = selectedProfit;
        }
        // privatePhotoMode is one-shot: it marks this image private and is reset.
        if (privatePhotoMode) {
            cmd.mediaUrl = UiUtils.getString(R.string.chat_private_photo_msg_me);
            cmd.putDefaultExt();
            privatePhotoMode = false;
        }
        if (awaitingSend || !sendLimitReached) {
            sendMessage(cmd, true, true);
        } else {
            sendPaidMessage(cmd);
        }
    }

    public void sendLocation(LocationInfo info, boolean immediately) {
        if (checkBanned()) {
            return;
        }
        if (checkChatLimit()) {
            return;
        }
        ChatMessageData cmd = ChatSystemMessages.createSessionMessage(uid, groupId, 0L,
                UiUtils.getString(R.string.chating_msg_type_local));
        cmd.extraObject = info;
        cmd.callState = 5;
        // 序列化
        cmd.extraText = info.toString();
        if (awaitingSend || !sendLimitReached) {
            sendMessage(cmd, immediately, true);
        } else {
            sendPaidMessage(cmd);
        }
        // The list task is submitted even when the paid path was taken.
        TaskManager.getInstance().submitTask(TaskFactory.createListTask(cmd));
    }

    public void sendVoice(String path, long timer, boolean isPrivateCheck) {
        if (checkBanned()) {
            return;
        }
        if (checkChatLimit()) {
            return;
        }
        ChatMessageData cmd = ChatSystemMessages.createSessionMessage(uid, groupId, 0L,
                UiUtils.getString(R.string.chating_msg_type_sound));
        MediaInfo info = new MediaInfo();
        info.setSoundType();
        info.setLocalPath(path);
        info.duration = timer;
        cmd.mediaInfo = info;
        cmd.callState = 3;
        // The private state is read from the checkbox at send time, so a checked box marks the
        // voice private.
        if (privateVoiceCheck.isChecked()) {
            cmd.mediaUrl = UiUtils.getString(R.string.chat_private_voice_msg_me);
            cmd.putDefaultExt();
        }
        if (awaitingSend || !sendLimitReached) {
            sendMessage(cmd, true, true);
        } else {
            sendPaidMessage(cmd);
        }
    }

    /**
     * Saves, shows and sends one message and updates the counters and payment state. A message
     * that fails the sensitive-word check is saved and shown with status 8, but never goes to the
     * network.
     */
    private void sendMessage(ChatMessageData msg, boolean sendNow, boolean prepare) {
        // When forcedFree is off and ZoneStore's setNickname returns true for the text, nothing is
        // sent or counted.
        if (!forcedFree && ZoneStore.getStore().setNickname(uid, msg.mediaUrl)) {
            return;
        }
        // Only text to non-system users is checked. Sensitive text still increments sendCount, so
        // positions stay in step with what is shown.
        if (msg.msgType == MsgTypeEnum.text && !SystemUserHelper.isSystemUser(uid)) {
            if (SettingsDao.isFlag2Set() && SensitiveWordChecker.containsSensitive(msg.mediaUrl)) {
                this.sendCount++;
                int count = this.sendCount;
                if (count == 1 && groupId <= 0L) {
                    ChatCache.getInstance().putIndex(uid, count);
                    MessageDao.updateFlag3ByChat(uid, count);
                    FriendService.markChatStarted(uid);
                }
                msg.lastPosition = this.sendCount;
                msg.sendStatus = 8;
                MessageDao.saveMessage(msg);
                appendMessage(msg);
                notifyMessageUpdated(msg);
                ChatSystemMessages.sendSensitiveWordHint(msg.toUid, 1);
                DialogHelper.showTipById(getContext(), R.string.chating_talk_green);
                return;
            }
            SensitiveWordChecker.report(msg.mediaUrl, msg.toUid, 0);
        }
        // Counters rise before the save. For the first send (sendCount 0 to 1) in a one-to-one
        // chat, the index is cached, flag3 is stored and the chat is marked started.
        increaseHarassCount();
        this.sendCount++;
        int count = this.sendCount;
        if (count == 1 && groupId <= 0L) {
            ChatCache.getInstance().putIndex(uid, count);
            MessageDao.updateFlag3ByChat(uid, count);
            FriendService.markChatStarted(uid);
        }
        msg.lastPosition = this.sendCount;
        ChatPaymentHelper.applyPaymentInfo(msg, paymentChatInfo, uid);
        awaitingSend = true;
        if (prepare) {
            ImMessageHelper.buildImMessage(msg);
        }
        // Offline sends are saved with status 4 and a relay tip. resendMessage and the reconnect
        // listener pick them up later.
        if (sendNow && !NetworkState.isNetworkAvailable(false)) {
            msg.sendStatus = 4;
            getProgressDialog2().setTextRes(R.string.chating_msg_text_relay).showFor(1);
        }
        MessageDao.saveMessage(msg);
        // The list, network send and notifications happen only when the saved message has a
        // positive timestamp.
        if (msg.timestamp > 0L) {
            if (count == 1) {
                CallStateManager.onFirstMessageSent(msg);
            }
            appendMessage(msg);
            if (msg.sendStatus != 4 && sendNow) {
                MessageManager.getInstance().sendMessage2(msg);
                // 回复私密照片后结算对应的礼物订单
                if (msg.callState == 1 && selectedMessageId > 0L && pendingOrderParams != null && pendingOrderParams.size() > 0) {
                    for (int i = 0; i < pendingOrderParams.size(); i++) {
                        if (((Long) pendingOrderParams.get(i).getIds().get(0)).longValue() == selectedMessageId) {
                            ChatActions.cancelOrder(pendingOrderParams.get(i), uid);
                            pendingOrderParams.remove(i);
                        }
                    }
                    if (messageList != null && messageList.size() > 0) {
                        getBaseActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < messageList.size(); i++) {
                                    if (messageList.get(i).timestamp == selectedMessageId) {
                                        messageList.remove(i);
                                        chatAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    selectedMessageId = -1L;
                }
            }
            // The first message uses onFirstMessageSent instead of the update broadcast. Later
            // messages post category 173.
            if (count != 1) {
                notifyMessageUpdated(msg);
            }
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(4);
            }
        }
        // Payment data is cleared and the charge re-applied after every send, including offline
        // and sensitive-free ones that reach here.
        if (paymentChatInfo != null) {
            paymentChatInfo.clearPayment();
            ChatPaymentHelper.applyChatCharge(uid, paymentChatInfo);
        }
        afterMessageSent();
    }

    /**
     * Only one-to-one chats with a non-system peer are checked for a pending session.
     */
    private void checkAutoIntroduce(long gid) {
        if (gid <= 0L && !systemChat) {
            if (MessageDao.isPendingSession(uid, 10, false)) {
                insertSystemMessage(1);
            }
        }
    }

    /**
     * Choice 2 adds prompt type 3 at the top without saving it. Choice 0 saves prompt type 1 and
     * appends it. Choices other than 0 and 2 return without adding a message.
     */
    public void insertSystemMessage(int choice) {
        ChatMessageData msgData;
        if (choice != 0) {
            if (choice == 2) {
                insertMessageAtTop(ChatSystemMessages.createPromptMessage(uid, 3));
                return;
            }
            msgData = null;
        } else {
            msgData = ChatSystemMessages.createPromptMessage(uid, 1);
        }
        if (msgData == null) {
            return;
        }
        if (msgData.lastPosition == 0) {
            msgData.lastPosition = this.sendCount;
        }
        MessageDao.saveMessage(msgData);
        if (msgData.timestamp > 0L) {
            appendMessage(msgData);
            notifyMessageUpdated(msgData);
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Only choice 2 with a non-empty title adds a message. callState 100 puts it at the top and
     * callState 115 appends and broadcasts it; other states are saved only.
     */
    public void insertTipMessage(int choice, String title) {
        if (choice != 2) {
            return;
        }
        if (StringUtils.isEmptySafe(title)) {
            return;
        }
        ChatMessageData msgData = ChatSystemMessages.createPromptMessage(uid, 3);
        msgData.mediaUrl = title;
        if (msgData.lastPosition == 0) {
            msgData.lastPosition = this.sendCount;
        }
        MessageDao.saveMessage(msgData);
        if (msgData.timestamp > 0L) {
            if (msgData.callState == 100) {
                insertMessageAtTop(msgData);
            } else if (msgData.callState == 115) {
                appendMessage(msgData);
                notifyMessageUpdated(msgData);
            }
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Marking read touches storage, so it runs on a new thread while the notification is cancelled
     * at once.
     */
    void clearUnread() {
        NotificationHelper.cancelNotification(5);
        sourceType = 0;
        new Thread() {
            @Override
            public void run() {
                ChatingActivity.this.markMessagesRead();
            }
        }.start();
    }

    /**
     * 统计新消息并标记为已读
     */
    void markMessagesRead() {
        // With nothing to mark, no broadcast or report is made. For one-to-one chats where this
        // screen has sent nothing, category 172 also goes out on bus 180.
        int count = MessageDao.countValidMessages(uid);
        if (count > 0) {
            MessageDao.updateStatusByChat(uid, true);
            Intent intent = new Intent();
            intent.putExtra("nofince", 175);
            intent.putExtra("", groupId);
            intent.putExtra("uid", uid);
            intent.putExtra("count", count);
            EventBus.getDefault().postTo(178, intent);
            // Groups report reads with type 1 and the group id. Peers report with type 0 and uid.
            if (groupId <= 0L && sendCount == 0) {
                Intent intent5 = new Intent();
                intent5.putExtra("nofince", 172);
                intent5.putExtra("uid", uid);
                intent5.putExtra("count", count);
                EventBus.getDefault().postTo(180, intent5);
            }
            if (groupId > 0L) {
                CallStateManager.reportRead(1, Long.valueOf(groupId), count);
            } else {
                CallStateManager.reportRead(0, Long.valueOf(uid), count);
            }
        }
    }

    /**
     * A positive group id must equal groupId. Otherwise the screen must be a one-to-one chat with
     * the same peer: gid 0 and peer 55 match only when groupId is 0 and uid is 55.
     */
    public boolean isCurrentSession(long peer, long gid) {
        if (gid > 0L) {
            return groupId == gid;
        }
        return groupId == 0L && peer == uid;
    }

    /**
     * Without an animation URL, neither the barrage entry nor the animation is shown. The barrage
     * uses the peer's names.
     */
    private void playGiftAnimation(ItemDetail detail, boolean showList, boolean floatAnim) {
        if (!StringUtils.isEmptySafe(detail.animUrl)) {
            GiftBarrageManager.addGift(new GiftBarrageItem(peerDetail.name,
                    peerDetail.nickname, detail.count, detail.name, detail.animUrl));
            if (giftAnimation != null) {
                giftAnimation.showGift(detail.animUrl, showList, floatAnim);
            }
        }
    }

    /**
     * Returns true when the send must be blocked, after showing the reason. System users are never
     * blocked.
     */
    private boolean checkChatLimit() {
        boolean isSystem = SystemUserHelper.isSystemUser(uid);
        if (isSystem) {
            return false;
        }
        // For memberType 2 only the free limit applies. With freeMode 2, freeLimit 3 and 3 sends
        // already made, tips dialog 20 blocks the send. freeLimit 0 is passed to the dialog as a
        // flag.
        if (myDetail != null && myDetail.memberType == 2) {
            if ((freeMode == 1 && freeHits == 1 || freeMode == 2) && freeLimit >= 0
                    && myDetail.isStatusNormal() && sessionSendCount >= freeLimit) {
                TipsDialog tips = new TipsDialog(getContext(), 20);
                tips.setData(Boolean.valueOf(freeLimit == 0));
                tips.show();
                return true;
            }
            return false;
        }
        // Chat cards or a free relation let a non-member send. Otherwise a non-guard hitting the
        // harassment rule is sent to recharge.
        if (myDetail != null && myDetail.chatCount > 0) {
            return false;
        }
        if (peerDetail != null && peerDetail.relation != null && peerDetail.relation.chatFree) {
            return false;
        }
        if (!GuardPermission.isActiveGuard(myDetail.privacy)
                && ChatSystemMessages.canSendFreeMessage(currentCount, configType, configLimit)) {
            openRecharge(UiUtils.getString(R.string.chat_prevent_harassment_hint), null);
            return true;
        }
        return false;
    }

    /** 干扰指数 +1 */
    private void increaseHarassCount() {
        // The counter is always stored per peer. configType 2 also stores it in CallQuotaStore.
        currentCount++;
        if (configType == 2) {
            CallQuotaStore.setCallCount(currentCount);
        }
        RecordDao.setHarassCount(uid, currentCount);
    }

    /** 账号被封禁时的提示 */
    private void showBannedDialog() {
        // An OK dialog with the banned-account text.
        DialogHelper.showOkDialog(getBaseActivity(), UiUtils.getString(R.string.chat_account_banned));
    }

    /** 被封禁 */
    private boolean checkBanned() {
        // lastScore 0, 2, 3 or 4 blocks sending to any non-system user.
        if (!SystemUserHelper.isSystemUser(uid)
                && (myDetail.lastScore == 0 || myDetail.lastScore == 2
                || myDetail.lastScore == 3 || myDetail.lastScore == 4)) {
            showBannedDialog();
            return true;
        }
        return false;
    }

    /**
     * Runs after every send. It counts the send, updates the limit for paid chats, and posts
     * prompts on the first and fourth sends only.
     */
    private void afterMessageSent() {
        sessionSendCount++;
        FriendService.increaseSentCount(uid);
        if (chatPrice > 0) {
            updateSendLimit(true);
        }
        if (SystemUserHelper.isSystemUser(uid)) {
            return;
        }
        // Sends after the fourth stop here, and sends 2 and 3 fall through without a prompt.
        if (sessionSendCount > 4) {
            return;
        }
        // The first send adds the live-fee intro when chargeMode is 2 or 3 and either chargeSource
        // is 2 or the peer is memberType 2. Prompt 10 follows in every case.
        if (sessionSendCount == 1) {
            if (peerDetail != null && (chargeMode == 2 || chargeMode == 3)) {
                if (chargeSource == 2) {
                    sendLiveFeeIntro();
                } else if (peerDetail.memberType == 2) {
                    sendLiveFeeIntro();
                }
            }
            ChatSystemMessages.sendTypedPrompt(uid, 10);
        } else if (sessionSendCount == 4) {
            ChatSystemMessages.sendTypedPrompt(uid, 11);
        }
    }

    /**
     * A price above the user's maxPrice opens recharge instead of sending. Otherwise the message
     * goes to sendChatListener as the third argument.
     */
    public void sendPaidMessage(ChatMessageData data) {
        UserDetail cp = myDetail;
        if (chatPrice > cp.maxPrice) {
            openRecharge(null, UiUtils.getString(R.string.talk_chat_price_setting));
            return;
        }
        EventMessage msg = new EventMessage();
        msg.setThird(data);
        EventDispatcher sender = new EventDispatcher();
        sender.enqueueDeferred(msg);
        sender.setCallbacks(sendChatListener, sendChatListener);
        sender.dispatchDeferred();
    }

    /**
     * Prompt 19 for an unverified peer, 18 for a verified one. The peer is then recorded as
     * notified.
     */
    private void sendLiveFeeIntro() {
        if (peerDetail.verifyStatus != 1) {
            ChatSystemMessages.sendTypedPrompt(uid, 19);
        } else {
            ChatSystemMessages.sendTypedPrompt(uid, 18);
        }
        FriendService.setLiveFeeNotified(uid, 1);
    }

    /**
     * Bus 179 goes to pipingListener. Bus 178 also carries this screen's own broadcasts (173, 174,
     * 175, 181), so its listener acts only on category 178 and updates the net state.
     */
    private void registerEventListeners() {
        SubscriptionRegistry subscriber = new SubscriptionRegistry();
        subscriber.subscribe(179, pipingListener);
        subscriber.subscribe(178, new IdEventCallback() {
            @Override
            public void onEvent(Integer id, Object obj, Object obj1) {
                if (obj instanceof Intent) {
                    Intent intent = (Intent) obj;
                    if (intent.getIntExtra("nofince", -1) == 178) {
                        int taskType = intent.getIntExtra("type", 0);
                        setNetState(taskType);
                        // Type 3 resends each recent plain message and flags the matching list
                        // row, by sessionKey, back to status 0.
                        if (taskType == 3) {
                            // 重新发送失败的消息
                            for (ChatMessageData data : MessageDao.loadRecentPlain(uid)) {
                                if (messageList != null) {
                                    resendMessage(data, -1);
                                    for (int i = 0; i < messageList.size(); i++) {
                                        if (messageList.get(i).sessionKey.equals(data.sessionKey)) {
                                            messageList.get(i).sendStatus = 0;
                                            chatAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        registerListener(subscriber);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void stopPing() {}

    private void resetPing() {}
}
