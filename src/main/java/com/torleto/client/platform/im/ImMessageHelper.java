/*
 * Converts between the app's ChatMessageData and the IM SDK's IMMessage, stores and looks up
 * messages through the SDK's MsgService, and interprets custom JSON payloads by a numeric type.
 * Outgoing data goes through buildImMessage, which picks a message builder from callState (and
 * retryCount inside callState 115) and merges the chat data's extension maps into the message.
 * saveToLocal depends on that build step running first. Incoming messages go through
 * fromImMessage; their custom JSON then reaches parseCustomData through parseMessageContent or
 * parseCustomContent. That method either fills the chat data for display and returns true, or acts
 * directly (tasks, profile stores, event-bus posts, call hang-up, logout) and returns false. The
 * local-extension key "MsgSequence", stored as a string, is shared by getMsgSequence and
 * applyMsgSequence.
 */
package com.torleto.client.platform.im;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.api.ClientSession;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.CommentParser;
import com.torleto.client.config2.CoterieJsonParser;
import com.torleto.client.config2.FeedParser;
import com.torleto.client.config2.JsonModelParser;
import com.torleto.client.config2.PostJsonParser;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.data.storage.ActivityCountStore;
import com.torleto.client.storage.CallQuotaStore;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.storage.FriendService;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.RecordDao;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.PushMessage;
import com.torleto.client.model.activity.ActivityDetail;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.chat.ChatRecord;
import com.torleto.client.model.comment.CallRecord;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.comment.UserInfo2;
import com.torleto.client.model.feed.Stats;
import com.torleto.client.model.location.LocationInfo;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.notice.Notice;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.model.task.LevelInfo;
import com.torleto.client.model.task.LevelReward;
import com.torleto.client.model.task.RewardBox;
import com.torleto.client.model.task.TaskReward;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.task.dispatch.TaskSubmitter;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.MessageTypes;
import com.torleto.client.tools.ProgressReporter;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.vip.CallLauncher;
import com.torleto.client.vip.ChatCache;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own; every member is static and works on the IMMessage or ChatMessageData
 * it is given, or on SDK and app stores reached through static accessors.
 */
public class ImMessageHelper
{
    /**
     * Returns null in three cases: the message is null, it has no local extension map, or the key
     * is absent. A key mapped to null also yields null, so callers cannot tell a missing key from
     * a null value.
     */
    public static Object getLocalExtValue(IMMessage imMessage, String str) {
        if (imMessage != null) {
            Map<String, Object> localExtension = imMessage.getLocalExtension();
            if (localExtension == null || !localExtension.containsKey(str)) {
                return null;
            }
            return localExtension.get(str);
        }
        return null;
    }

    /**
     * The sequence is kept as a string in the local extension and parsed back here. An absent map,
     * an absent key or a value that does not parse as a long all give 0, so 0 means "no sequence".
     */
    public static long getMsgSequence(IMMessage imMessage) {
        if (imMessage != null) {
            Map localExtension = imMessage.getLocalExtension();
            if (localExtension != null && localExtension.containsKey("MsgSequence")) {
                return StringUtils.parseLongOr(localExtension.get("MsgSequence").toString(), 0L);
            }
        }
        return 0L;
    }

    /**
     * With {@code create} set, assigns a new sequence to the message's local extension;
     * otherwise reads the stored sequence.
     */
    public static long applyMsgSequence(ChatMessageData chatMessageData, boolean create) {
        // The create branch needs an attached IMMessage. Without one it falls through to the final
        // return and yields 0 without storing anything.
        if (create) {
            if (chatMessageData.imMessage != null) {
                // The value is the manager's next counter plus the absolute hash of the message
                // uuid, taken as an int before widening. For example, a counter of 5 and a uuid
                // hash of -12 give 17.
                final long sequence = MessageManager.nextSequence() + Math.abs(chatMessageData.imMessage.getUuid().hashCode());
                Map<String, Object> localExtension;
                // An existing extension map is reused so its other keys survive; a new one-entry
                // map is made only when the message has none.
                if ((localExtension = chatMessageData.imMessage.getLocalExtension()) == null) {
                    localExtension = new HashMap<String, Object>(1);
                }
                // Stored as a string so both readers here can parse it back with parseLongOr.
                localExtension.put("MsgSequence", String.valueOf(sequence));
                // The chat data's own local extras are copied after the sequence is written. A key
                // present in both, including MsgSequence itself, therefore ends up with the
                // localExt value, while the method still returns the freshly computed number.
                if (chatMessageData.localExt != null && chatMessageData.localExt.size() > 0) {
                    localExtension.putAll(chatMessageData.localExt);
                }
                chatMessageData.imMessage.setLocalExtension(localExtension);
                return sequence;
            }
        }
        else {
            // When reading, the chat data's localExt is checked before the message's extension, so
            // a sequence held there wins over one stored on the IMMessage.
            if (chatMessageData.localExt != null && chatMessageData.localExt.containsKey("MsgSequence")) {
                return StringUtils.parseLongOr(chatMessageData.localExt.get("MsgSequence").toString(), 0L);
            }
            if (chatMessageData.imMessage != null) {
                final Map localExtension2 = chatMessageData.imMessage.getLocalExtension();
                if (localExtension2 != null && localExtension2.containsKey("MsgSequence")) {
                    return StringUtils.parseLongOr(localExtension2.get("MsgSequence").toString(), 0L);
                }
            }
        }
        return 0L;
    }

    /**
     * An empty or null uuid returns null without touching the SDK. Otherwise the uuid is wrapped
     * in a one-element list because the SDK query takes a list, and only the first hit is
     * returned.
     */
    public static IMMessage queryMessageByUuid(final String s) {
        if (TextUtils.isEmpty((CharSequence)s)) {
            return null;
        }
        final ArrayList<String> uuids = new ArrayList<String>(1);
        uuids.add(s);
        // The blocking query variant returns its result list directly, so this call waits for the
        // local message store before returning.
        final List<IMMessage> queryMessageListByUuidBlock = ((MsgService)NIMClient.getService((Class)MsgService.class)).queryMessageListByUuidBlock((List)uuids);
        if (queryMessageListByUuidBlock != null && queryMessageListByUuidBlock.size() > 0) {
            return queryMessageListByUuidBlock.get(0);
        }
        return null;
    }

    /**
     * A null message is ignored; otherwise the SDK removes that message from the local chat
     * history.
     */
    public static void deleteChatHistory(final IMMessage imMessage) {
        if (imMessage != null) {
            ((MsgService)NIMClient.getService((Class)MsgService.class)).deleteChattingHistory(imMessage);
        }
    }

    /**
     * Runs the same blocking query as queryMessageByUuid and only tests the result for null.
     */
    public static boolean hasMessageByUuid(final String s) {
        return queryMessageByUuid(s) != null;
    }

    /**
     * The && short-circuits, so nothing is saved when buildImMessage cannot resolve or build a
     * message. duration holds seconds (fromImMessage fills it from getTime()/1000), and it is
     * turned back into milliseconds here: a duration of 12 becomes a time of 12000.
     */
    public static boolean saveToLocal(final ChatMessageData chatMessageData, final boolean notifyObservers) {
        return buildImMessage(chatMessageData) && saveMessageToLocal(chatMessageData.imMessage, notifyObservers, 1000L * chatMessageData.duration);
    }

    /**
     * Returns true as soon as a non-null message is handed to the SDK; the result does not reflect
     * whether the SDK stored it.
     */
    public static boolean saveMessageToLocal(final IMMessage imMessage, final boolean notifyObservers, final long time) {
        if (imMessage != null) {
            ((MsgService)NIMClient.getService((Class)MsgService.class)).saveMessageToLocalEx(imMessage, notifyObservers, time);
            return true;
        }
        return false;
    }

    /**
     * Thin wrapper kept so call sites in this class parse session ids through one method.
     */
    public static long parseLong(final String s) {
        return StringUtils.parseLong(s);
    }

    /**
     * Used to turn a peer uid into the session id string the message builders expect.
     */
    public static String longToString(final long n) {
        return String.valueOf(n);
    }

    /**
     * Resolves or creates the IMMessage behind the chat data and merges the remote and local extensions into it.
     */
    public static boolean buildImMessage(final ChatMessageData chatMessageData) {
        // An already attached IMMessage is never replaced. Only when none is attached is the
        // sessionKey treated as a uuid and looked up in local storage.
        if (!TextUtils.isEmpty((CharSequence)chatMessageData.sessionKey) && chatMessageData.imMessage == null) {
            chatMessageData.imMessage = queryMessageByUuid(chatMessageData.sessionKey);
        }
        if (chatMessageData.imMessage != null) {
            // Back-fills the key from the stored message so later lookups by sessionKey find the
            // same message.
            if (TextUtils.isEmpty((CharSequence)chatMessageData.sessionKey)) {
                chatMessageData.sessionKey = chatMessageData.imMessage.getUuid();
            }
            // When both maps exist, the message's entries are copied into remoteExt and that map
            // becomes the message's extension. Keys already on the message therefore win:
            // remoteExt {a:1} merged with a message holding {a:2, b:3} gives {a:2, b:3}.
            if (chatMessageData.remoteExt != null) {
                if (chatMessageData.imMessage.getRemoteExtension() == null) {
                    chatMessageData.imMessage.setRemoteExtension(chatMessageData.remoteExt);
                }
                else {
                    chatMessageData.remoteExt.putAll(chatMessageData.imMessage.getRemoteExtension());
                    chatMessageData.imMessage.setRemoteExtension(chatMessageData.remoteExt);
                }
            }
            // Same merge rule for the local extension: on a key clash, the stored message's value
            // beats the chat data's value.
            if (chatMessageData.localExt != null) {
                if (chatMessageData.imMessage.getLocalExtension() == null) {
                    chatMessageData.imMessage.setLocalExtension(chatMessageData.localExt);
                }
                else {
                    chatMessageData.localExt.putAll(chatMessageData.imMessage.getLocalExtension());
                    chatMessageData.imMessage.setLocalExtension(chatMessageData.localExt);
                }
            }
            // An existing message is returned as built; callState and the builder switch below are
            // not consulted for it.
            return true;
        }
        // Guarantees a map exists because the image branch writes MsgMediaCompute into localExt
        // before the merge at the end.
        if (chatMessageData.localExt == null) {
            chatMessageData.localExt = new HashMap<String, Object>(1);
        }
        IMMessage imMessage = null;
        String s;
        // Picks the session id. A positive seqId or a Team session uses seqId, then a positive
        // lastAck or a ChatRoom session uses lastAck, and otherwise the peer uid is used. Because
        // seqId is tested first, seqId 42 in a P2P session still yields "42", and a Team session
        // with seqId 0 yields "0". fromImMessage fills these three fields the same way, so the two
        // methods round-trip.
        if (chatMessageData.seqId > 0L || chatMessageData.sessionType == SessionTypeEnum.Team) {
            s = String.valueOf(chatMessageData.seqId);
        }
        else if (chatMessageData.lastAck > 0L || chatMessageData.sessionType == SessionTypeEnum.ChatRoom) {
            s = String.valueOf(chatMessageData.lastAck);
        }
        else {
            s = longToString(chatMessageData.toUid);
        }
        // The builder is chosen by callState. Any value not listed, or a listed value whose
        // required extra object is missing or of the wrong class, leaves imMessage null, and the
        // method returns false.
        switch (chatMessageData.callState) {
            case 115:
                // For callState 115 the sub-kind comes from retryCount. Each handled value builds
                // a custom attachment through CustomAttachment and uses mediaUrl as both push text
                // and payload text. Any other retryCount builds nothing.
                switch (chatMessageData.retryCount) {
                    case 100028: {
                        final CustomAttachment formatSend100028Msg = CustomAttachment.formatSend100028Msg(chatMessageData);
                        imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSend100028Msg);
                        imMessage.setPushContent(chatMessageData.mediaUrl);
                        applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                        break;
                    }
                    case 100050: {
                        // This sub-kind needs a PushMessage in extraObject, because the attachment
                        // is formatted from it rather than from the chat data.
                        if (chatMessageData.extraObject != null && chatMessageData.extraObject instanceof PushMessage) {
                            final CustomAttachment formatSendMsgAlreadyRead = CustomAttachment.formatSendMsgAlreadyRead((PushMessage)chatMessageData.extraObject);
                            imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSendMsgAlreadyRead);
                            imMessage.setPushContent(chatMessageData.mediaUrl);
                            applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                            break;
                        }
                        break;
                    }
                    case 100051: {
                        final CustomAttachment formatSendMeScreenshots = CustomAttachment.formatSendMeScreenshots();
                        imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSendMeScreenshots);
                        imMessage.setPushContent(chatMessageData.mediaUrl);
                        applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                        break;
                    }
                    case 100052: {
                        final CustomAttachment formatSendMsgWithdraw = CustomAttachment.formatSendMsgWithdraw(chatMessageData);
                        imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSendMsgWithdraw);
                        imMessage.setPushContent(chatMessageData.mediaUrl);
                        applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                        break;
                    }
                    case 100055: {
                        final CustomAttachment formatSendPrivilegeMsg = CustomAttachment.formatSendPrivilegeMsg(chatMessageData);
                        imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSendPrivilegeMsg);
                        imMessage.setPushContent(chatMessageData.mediaUrl);
                        applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                        break;
                    }
                }
                break;
            case 116: {
                // callState 116 is built only for retryCount 100037 with a UserInfo2 extra.
                // extraText is taken from the attachment so the stored chat data carries the same
                // JSON the message sends. Push and payload text use a fixed string resource
                // instead of mediaUrl.
                if (chatMessageData.retryCount == 100037 && chatMessageData.extraObject != null && chatMessageData.extraObject instanceof UserInfo2) {
                    final CustomAttachment formatUserReal = CustomAttachment.formatUserReal((UserInfo2)chatMessageData.extraObject);
                    imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatUserReal);
                    chatMessageData.extraText = formatUserReal.getContent();
                    imMessage.setPushContent(UiUtils.getString(R.string.system_user_one_msg));
                    applyMessageExt(imMessage, 0L, UiUtils.getString(R.string.system_user_one_msg));
                    break;
                }
                break;
            }
            case 118: {
                // Unlike the other custom kinds, this one also sets the message content to
                // mediaUrl, not just the push content.
                if (chatMessageData.extraObject != null && chatMessageData.extraObject instanceof OrderParamInfo) {
                    final CustomAttachment formatSendAccostedGift = CustomAttachment.formatSendAccostedGift((OrderParamInfo)chatMessageData.extraObject);
                    imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSendAccostedGift);
                    imMessage.setPushContent(chatMessageData.mediaUrl);
                    imMessage.setContent(chatMessageData.mediaUrl);
                    applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                    break;
                }
                break;
            }
            case 119: {
                // Needs no extra object; the attachment is formatted without arguments from the
                // chat data.
                final CustomAttachment formatSendMyUserInfo = CustomAttachment.formatSendMyUserInfo();
                imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSendMyUserInfo);
                imMessage.setPushContent(chatMessageData.mediaUrl);
                applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                break;
            }
            case 120: {
                if (chatMessageData.extraObject != null && chatMessageData.extraObject instanceof OrderParamInfo) {
                    final CustomAttachment formatSendAskForPhoto = CustomAttachment.formatSendAskForPhoto((OrderParamInfo)chatMessageData.extraObject);
                    imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, formatSendAskForPhoto);
                    imMessage.setPushContent(chatMessageData.mediaUrl);
                    applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                    break;
                }
                break;
            }
            case 0: {
                // The message body is the raw text, while the push content goes through
                // SensitiveWordChecker.filter. applyMessageExt still receives the unfiltered
                // mediaUrl.
                imMessage = MessageBuilder.createTextMessage(s, chatMessageData.sessionType, chatMessageData.mediaUrl);
                imMessage.setPushContent(SensitiveWordChecker.filter(chatMessageData.mediaUrl));
                applyMessageExt(imMessage, 0L, chatMessageData.mediaUrl);
                break;
            }
            case 1: {
                // The file comes from mediaInfo.resolveFile(true). A custom path, when flagged and
                // non-empty, is recorded under MsgMediaCompute in localExt, and that entry reaches
                // the message through the local-extension merge after the switch.
                if (chatMessageData.mediaInfo != null) {
                    imMessage = MessageBuilder.createImageMessage(s, chatMessageData.sessionType, chatMessageData.mediaInfo.resolveFile(true));
                    chatMessageData.msgType = MsgTypeEnum.image;
                    if (chatMessageData.mediaInfo.customPathSet && !TextUtils.isEmpty((CharSequence)chatMessageData.mediaInfo.customPath)) {
                        chatMessageData.localExt.put("MsgMediaCompute", chatMessageData.mediaInfo.customPath);
                    }
                    // Push content uses the "receive" format string while the payload passed to
                    // applyMessageExt uses the "send" format string. Both are filled with the same
                    // type label resource. The audio, location and gift branches follow the same
                    // pattern.
                    imMessage.setPushContent(UiUtils.getFormatted(R.string.chating_msg_text_receive_push, R.string.chating_msg_type_img));
                    applyMessageExt(imMessage, 0L, UiUtils.getFormatted(R.string.chating_msg_text_send_push, R.string.chating_msg_type_img));
                    break;
                }
                break;
            }
            case 3: {
                if (chatMessageData.mediaInfo != null) {
                    // Audio takes both the file and the duration from mediaInfo; msgType is
                    // rewritten so the chat data matches the built message.
                    imMessage = MessageBuilder.createAudioMessage(s, chatMessageData.sessionType, chatMessageData.mediaInfo.getFile(), chatMessageData.mediaInfo.duration);
                    chatMessageData.msgType = MsgTypeEnum.audio;
                    imMessage.setPushContent(UiUtils.getFormatted(R.string.chating_msg_text_receive_push, R.string.chating_msg_type_sound));
                    applyMessageExt(imMessage, 0L, UiUtils.getFormatted(R.string.chating_msg_text_send_push, R.string.chating_msg_type_sound));
                    break;
                }
                break;
            }
            case 5: {
                // Coordinates and title go into the SDK location message. Address and city travel
                // in the remote extension under "address" and "cover", the keys buildLocationInfo
                // reads back on receipt. The extension is set only when at least one of the two is
                // non-empty.
                if (chatMessageData.extraObject != null && chatMessageData.extraObject instanceof LocationInfo) {
                    final LocationInfo locationInfo = (LocationInfo)chatMessageData.extraObject;
                    imMessage = MessageBuilder.createLocationMessage(s, chatMessageData.sessionType, locationInfo.latitude, locationInfo.longitude, locationInfo.title);
                    if (imMessage != null) {
                        chatMessageData.extraText = locationInfo.toString();
                        final Map<String, Object> hashMap = new HashMap<String, Object>(2);
                        if (!TextUtils.isEmpty((CharSequence)locationInfo.address)) {
                            hashMap.put("address", locationInfo.address);
                        }
                        if (!TextUtils.isEmpty((CharSequence)locationInfo.city)) {
                            hashMap.put("cover", locationInfo.city);
                        }
                        if (hashMap.size() > 0) {
                            imMessage.setRemoteExtension(hashMap);
                        }
                    }
                    chatMessageData.msgType = MsgTypeEnum.location;
                    imMessage.setPushContent(UiUtils.getFormatted(R.string.chating_msg_text_receive_push, R.string.chating_msg_type_local));
                    applyMessageExt(imMessage, 0L, UiUtils.getFormatted(R.string.chating_msg_text_send_push, R.string.chating_msg_type_local));
                    break;
                }
                break;
            }
            case 7: {
                // Gift messages need an ItemDetail extra, but the attachment is formatted from the
                // whole chat data. Its JSON content is mirrored into extraText.
                if (chatMessageData.extraObject != null && chatMessageData.extraObject instanceof ItemDetail) {
                    final CustomAttachment format = CustomAttachment.format(chatMessageData);
                    imMessage = MessageBuilder.createCustomMessage(s, chatMessageData.sessionType, format);
                    chatMessageData.extraText = format.getContent();
                    imMessage.setPushContent(UiUtils.getFormatted(R.string.chating_msg_text_receive_push, R.string.chating_msg_type_gift));
                    applyMessageExt(imMessage, 0L, UiUtils.getFormatted(R.string.chating_msg_text_send_push, R.string.chating_msg_type_gift));
                    break;
                }
                break;
            }
            default:
                break;
        }
        // A newly built message always gets a fresh uuid, so sessionKey is overwritten with it
        // even if a key was already set.
        if (imMessage != null) {
            chatMessageData.imMessage = imMessage;
            chatMessageData.sessionKey = chatMessageData.imMessage.getUuid();
            // Same merge as for existing messages. Keys the location branch placed on the new
            // message ("address", "cover") therefore survive over equal keys in remoteExt.
            if (chatMessageData.remoteExt != null) {
                if (chatMessageData.imMessage.getRemoteExtension() == null) {
                    chatMessageData.imMessage.setRemoteExtension(chatMessageData.remoteExt);
                }
                else {
                    chatMessageData.remoteExt.putAll(chatMessageData.imMessage.getRemoteExtension());
                    chatMessageData.imMessage.setRemoteExtension(chatMessageData.remoteExt);
                }
            }
            if (chatMessageData.localExt != null) {
                if (chatMessageData.imMessage.getLocalExtension() == null) {
                    chatMessageData.imMessage.setLocalExtension(chatMessageData.localExt);
                }
                else {
                    chatMessageData.localExt.putAll(chatMessageData.imMessage.getLocalExtension());
                    chatMessageData.imMessage.setLocalExtension(chatMessageData.localExt);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null for a custom message whose attachment is not a CustomAttachment, for a message
     * without status, for a failed incoming message, and for any exception, which is logged with
     * level 3 first.
     */
    public static ChatMessageData fromImMessage(final IMMessage imMessage) {
        try {
            CustomAttachment customAttachment = null;
            // The custom check runs first so customAttachment is non-null whenever the custom
            // branch of the type switch below reads it.
            if (imMessage.getMsgType() == MsgTypeEnum.custom) {
                final MsgAttachment attachment = imMessage.getAttachment();
                if (attachment == null || !(attachment instanceof CustomAttachment)) {
                    return null;
                }
                customAttachment = (CustomAttachment)attachment;
            }
            if (imMessage.getStatus() == null) {
                return null;
            }
            final ChatMessageData chatMessageData = new ChatMessageData();
            chatMessageData.sessionKey = imMessage.getUuid();
            chatMessageData.remoteExt = imMessage.getRemoteExtension();
            chatMessageData.localExt = imMessage.getLocalExtension();
            chatMessageData.msgType = imMessage.getMsgType();
            chatMessageData.sessionType = imMessage.getSessionType();
            // The default branch covers text and every other non-custom, non-location type.
            // buildMediaInfo returns null for types that carry no media, so text messages end up
            // with only mediaUrl set.
            switch (imMessage.getMsgType()) {
                default: {
                    chatMessageData.mediaInfo = buildMediaInfo(imMessage.getMsgType(), imMessage.getAttachment());
                    chatMessageData.mediaUrl = imMessage.getContent();
                    break;
                }
                case custom: {
                    chatMessageData.extraText = customAttachment.getContent();
                    chatMessageData.mediaUrl = imMessage.getContent();
                    break;
                }
                case location: {
                    final LocationInfo buildLocationInfo = buildLocationInfo(imMessage, imMessage.getAttachment());
                    chatMessageData.extraObject = buildLocationInfo;
                    chatMessageData.extraText = buildLocationInfo.toString();
                    break;
                }
            }
            // Writes the session id into the field buildImMessage reads for that session type:
            // Team into seqId, ChatRoom into lastAck, P2P and anything else into toUid. For P2P a
            // toUid that is already positive is kept.
            switch (imMessage.getSessionType()) {
                case Team: {
                    chatMessageData.seqId = StringUtils.parseLong(imMessage.getSessionId());
                    break;
                }
                case ChatRoom: {
                    chatMessageData.lastAck = StringUtils.parseLong(imMessage.getSessionId());
                    break;
                }
                case P2P: {
                    if (chatMessageData.toUid <= 0L) {
                        chatMessageData.toUid = parseLong(imMessage.getSessionId());
                        break;
                    }
                    break;
                }
                default: {
                    chatMessageData.toUid = parseLong(imMessage.getSessionId());
                    break;
                }
            }
            // The SDK time in milliseconds is stored as whole seconds, so the sub-second part is
            // lost on a round trip through saveToLocal: 1234567 ms becomes 1234 and is saved back
            // as 1234000.
            chatMessageData.duration = imMessage.getTime() / 1000L;
            // unreadCount doubles as a direction flag here: 1 for incoming and 0 for outgoing. The
            // status mapping below and the gift text in parseCustomData both branch on it.
            if (imMessage.getDirect() == MsgDirectionEnum.In) {
                chatMessageData.unreadCount = 1;
            }
            else {
                chatMessageData.unreadCount = 0;
            }
            // content holds the sender's nickname when the SDK supplies a non-empty one; otherwise
            // it keeps its default.
            if (!StringUtils.isEmptySafe(imMessage.getFromNick())) {
                chatMessageData.content = imMessage.getFromNick();
            }
            // Maps SDK status and direction to sendStatus. Incoming unread gives 5 and outgoing
            // unread gives 2; incoming read gives 6 and outgoing read gives 3. Outgoing draft or
            // sending gives 0, outgoing success gives 1, incoming success gives 5, and outgoing
            // fail gives 4. Incoming fail drops the message entirely. Any other status gives 5 for
            // incoming and 1 for outgoing. Incoming draft or sending leaves sendStatus untouched.
            switch (imMessage.getStatus()) {
                case unread: {
                    if (chatMessageData.unreadCount == 1) {
                        chatMessageData.sendStatus = 5;
                        break;
                    }
                    chatMessageData.sendStatus = 2;
                    break;
                }
                case read: {
                    if (chatMessageData.unreadCount == 1) {
                        chatMessageData.sendStatus = 6;
                        break;
                    }
                    chatMessageData.sendStatus = 3;
                    break;
                }
                case draft:
                case sending: {
                    if (chatMessageData.unreadCount == 0) {
                        chatMessageData.sendStatus = 0;
                        break;
                    }
                    break;
                }
                case success: {
                    if (chatMessageData.unreadCount == 0) {
                        chatMessageData.sendStatus = 1;
                        break;
                    }
                    chatMessageData.sendStatus = 5;
                    break;
                }
                case fail: {
                    if (chatMessageData.unreadCount != 0) {
                        return null;
                    }
                    chatMessageData.sendStatus = 4;
                    break;
                }
                default: {
                    if (chatMessageData.unreadCount == 1) {
                        chatMessageData.sendStatus = 5;
                        break;
                    }
                    chatMessageData.sendStatus = 1;
                    break;
                }
            }
            chatMessageData.imSession = PushMessageInfo.fromIMMessage(imMessage);
            return chatMessageData;
        }
        catch (Exception ex) {
            ErrorLog.logException(3, ex);
            return null;
        }
    }

    /**
     * Accepts either the numeric code or the lower-case name for each type. tip is reachable only
     * through "10", since no name case exists for it. null and any unrecognised string give undef.
     */
    public static MsgTypeEnum parseMsgType(final String s) {
        if (s != null) {
            switch (s) {
                default: {
                    return MsgTypeEnum.undef;
                }
                case "-1":
                case "undef": {
                    return MsgTypeEnum.undef;
                }
                case "0":
                case "text": {
                    return MsgTypeEnum.text;
                }
                case "1":
                case "image": {
                    return MsgTypeEnum.image;
                }
                case "2":
                case "audio": {
                    return MsgTypeEnum.audio;
                }
                case "3":
                case "video": {
                    return MsgTypeEnum.video;
                }
                case "4":
                case "location": {
                    return MsgTypeEnum.location;
                }
                case "5":
                case "notification": {
                    return MsgTypeEnum.notification;
                }
                case "6":
                case "file": {
                    return MsgTypeEnum.file;
                }
                case "10": {
                    return MsgTypeEnum.tip;
                }
                case "11":
                case "robot": {
                    return MsgTypeEnum.robot;
                }
                case "100":
                case "custom": {
                    return MsgTypeEnum.custom;
                }
            }
        }
        return MsgTypeEnum.undef;
    }

    /**
     * The attachment's address becomes the title. The remote-extension keys "address" and "cover"
     * fill address and city, mirroring what buildImMessage writes for outgoing locations.
     * Non-location attachments give null.
     */
    private static LocationInfo buildLocationInfo(final IMMessage imMessage, final MsgAttachment msgAttachment) {
        if (msgAttachment == null) {
            return null;
        }
        if (msgAttachment instanceof LocationAttachment) {
            final LocationInfo locationInfo = new LocationInfo();
            final LocationAttachment locationAttachment = (LocationAttachment)msgAttachment;
            locationInfo.latitude = locationAttachment.getLatitude();
            locationInfo.longitude = locationAttachment.getLongitude();
            locationInfo.title = locationAttachment.getAddress();
            if (imMessage != null) {
                final Map remoteExtension = imMessage.getRemoteExtension();
                if (remoteExtension != null && remoteExtension.size() > 0) {
                    if (remoteExtension.containsKey("address")) {
                        locationInfo.address = remoteExtension.get("address").toString();
                    }
                    if (remoteExtension.containsKey("cover")) {
                        locationInfo.city = remoteExtension.get("cover").toString();
                    }
                }
            }
            return locationInfo;
        }
        return null;
    }

    /**
     * Only video, image and audio produce a MediaInfo, and only when the attachment is of the
     * matching SDK class. Every other combination returns null. Failures while reading a thumbnail
     * URL are swallowed so the rest of the media info is still returned.
     */
    public static MediaInfo buildMediaInfo(final MsgTypeEnum msgTypeEnum, final MsgAttachment msgAttachment) {
        if (msgAttachment == null) {
            return null;
        }
        switch (msgTypeEnum) {
            default: {
                return null;
            }
            case video: {
                if (msgAttachment instanceof VideoAttachment) {
                    final MediaInfo buildFileInfo = buildFileInfo(msgAttachment);
                    if (buildFileInfo != null) {
                        // The type is set after the shared file fields so the video-specific
                        // width, height and duration sit on top of the common FileAttachment data.
                        buildFileInfo.setVideoType();
                        final VideoAttachment videoAttachment = (VideoAttachment)msgAttachment;
                        buildFileInfo.width = videoAttachment.getWidth();
                        buildFileInfo.height = videoAttachment.getHeight();
                        buildFileInfo.duration = videoAttachment.getDuration();
                        try {
                            buildFileInfo.thumbUrl = videoAttachment.getThumbUrl();
                        }
                        catch (Exception ex) {}
                        return buildFileInfo;
                    }
                    break;
                }
                break;
            }
            case image: {
                if (msgAttachment instanceof ImageAttachment) {
                    final MediaInfo buildFileInfo2 = buildFileInfo(msgAttachment);
                    if (buildFileInfo2 != null) {
                        buildFileInfo2.setImageType();
                        final ImageAttachment imageAttachment = (ImageAttachment)msgAttachment;
                        buildFileInfo2.width = imageAttachment.getWidth();
                        buildFileInfo2.height = imageAttachment.getHeight();
                        try {
                            buildFileInfo2.thumbUrl = ((ImageAttachment)msgAttachment).getThumbUrl();
                        }
                        catch (Exception ex2) {}
                        return buildFileInfo2;
                    }
                    break;
                }
                break;
            }
            case audio: {
                if (msgAttachment instanceof AudioAttachment) {
                    final MediaInfo buildFileInfo3 = buildFileInfo(msgAttachment);
                    if (buildFileInfo3 != null) {
                        // Audio carries only a duration on top of the common file fields; it has
                        // no size in pixels or thumbnail.
                        buildFileInfo3.setSoundType();
                        buildFileInfo3.duration = ((AudioAttachment)msgAttachment).getDuration();
                        return buildFileInfo3;
                    }
                    break;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Copies the common FileAttachment fields, using the MD5 as mediaId, with messageMode fixed at
     * 1 and folderId at 0. The local path prefers the SDK's save path and falls back to the
     * original path when that is null. Non-file attachments give null.
     */
    private static MediaInfo buildFileInfo(final MsgAttachment msgAttachment) {
        if (msgAttachment instanceof FileAttachment) {
            final FileAttachment fileAttachment = (FileAttachment)msgAttachment;
            final MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.messageMode = 1;
            mediaInfo.mediaId = fileAttachment.getMd5();
            mediaInfo.folderId = 0L;
            mediaInfo.originalName = fileAttachment.getDisplayName();
            mediaInfo.fileName = fileAttachment.getFileName();
            mediaInfo.fileExt = fileAttachment.getExtension();
            mediaInfo.url = fileAttachment.getUrl();
            mediaInfo.localPath = fileAttachment.getPathForSave();
            if (mediaInfo.localPath == null) {
                mediaInfo.localPath = fileAttachment.getPath();
            }
            mediaInfo.size = fileAttachment.getSize();
            return mediaInfo;
        }
        return null;
    }

    /**
     * extraText must be a JSON envelope whose "type" selects the handler and whose "result" object
     * is the payload. Text that does not parse returns false. A missing type defaults to 0, which
     * no case handles, so it also ends in false.
     */
    public static boolean parseCustomContent(final ChatMessageData chatMessageData, final boolean realTime) {
        final JSONObject jsonObject = JsonUtils.parseJsonObject(chatMessageData.extraText);
        if (jsonObject != null) {
            return parseCustomData(false, chatMessageData, JsonUtils.getIntegerOr(jsonObject, "type", 0), JsonUtils.getJsonObject(jsonObject, "result"), realTime);
        }
        return false;
    }

    /**
     * For callState 5 and 8 the stored extraText is already the bare payload, so callState itself
     * is used as the type. Every other state is treated as a full envelope and unwrapped by
     * parseCustomContent.
     */
    public static boolean parseMessageContent(final ChatMessageData chatMessageData) {
        if (chatMessageData.callState != 5 && chatMessageData.callState != 8) {
            return parseCustomContent(chatMessageData, false);
        }
        return parseCustomData(true, chatMessageData, chatMessageData.callState, JsonUtils.parseJsonObject(chatMessageData.extraText), false);
    }

    /**
     * Fills the chat data from a custom payload of the given type; returns false when the payload
     * is handled elsewhere or should not be shown as a chat message.
     */
    private static boolean parseCustomData(final boolean fromStoredType, final ChatMessageData chatMessageData, final int type, final JSONObject jsonObject, final boolean realTime) {
        // A null payload returns false before any type is examined.
        if (jsonObject != null) {
            try {
                // The type is logged only for a logged-in user, and any exception from the check
                // or the log call is ignored so it cannot stop the parse.
                if (PlatformContext.isLoggedIn()) {
                    AppLogs.logDefault("" + type);
                }
            }
            catch (Exception ex) {}
            if (type != 5) {
                // The labelled block splits the two shared tails. "break giftMessage" (types 7 and
                // 100007) jumps past the notice code straight to the gift handling. A plain
                // "break" (types 8 and 100009) leaves only the switch and reaches the notice
                // handling.
                giftMessage: {
                    switch (type) {
                        case 7:
                            break giftMessage;
                        case 8:
                            break;
                        case 100000:
                        case 100002:
                        case 100003:
                        case 100011:
                        case 100012:
                        case 100013:
                        case 100014:
                        case 100015:
                        case 100016:
                        case 100017:
                        case 100026:
                        case 100027: {
                            // Feed-field types are shown only when parseFeedFields succeeds. toUid
                            // comes from the record's expireTime field and callState becomes 110.
                            // A payload is parsed from "dataInfo" for some subtypes; the rest keep
                            // an empty payload.
                            final ChatRecord chatRecord = new ChatRecord();
                            if (!JsonModelParser.parseFeedFields(jsonObject, chatRecord)) {
                                return false;
                            }
                            chatMessageData.toUid = chatRecord.expireTime;
                            chatMessageData.callState = 110;
                            chatMessageData.retryCount = type;
                            switch (type) {
                                case 100002:
                                    chatRecord.payload = FeedParser.parseFeed(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    break;
                                case 100003:
                                    chatRecord.payload = CoterieJsonParser.parseTopic(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    break;
                                case 100015:
                                case 100016:
                                case 100017:
                                    chatRecord.payload = CommentParser.parseComment(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    break;
                                case 100026:
                                    chatRecord.payload = PostJsonParser.parsePost(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    break;
                                default:
                                    break;
                            }
                            chatMessageData.extraObject = chatRecord;
                            return true;
                        }
                        case 100001:
                        case 100004:
                        case 100010:
                        case 100018:
                        case 100019:
                        case 100020:
                        case 100021:
                        case 100024:
                        case 100025:
                        case 100043:
                        case 100044:
                        case 100045: {
                            // Reply types start with toUid 72. The feed subtypes move to callState
                            // 110 and take toUid from the record's endTime only when a feed parses
                            // from "dataInfo". The topic, moment, post and comment subtypes set
                            // callState 111 and take mediaUrl from the parsed object. 100044 and
                            // 100045 keep the incoming callState and carry no extra.
                            final CallRecord callRecord = new CallRecord();
                            if (!JsonModelParser.parseReply(jsonObject, callRecord)) {
                                return false;
                            }
                            chatMessageData.toUid = 72L;
                            chatMessageData.retryCount = type;
                            switch (type) {
                                case 100001:
                                case 100018:
                                case 100019:
                                case 100020:
                                case 100021:
                                case 100025: {
                                    final ChatRecord feed = JsonModelParser.parseFeed(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    if (feed != null) {
                                        chatMessageData.toUid = callRecord.endTime;
                                        chatMessageData.callState = 110;
                                        callRecord.extra = feed;
                                    }
                                    break;
                                }
                                case 100004: {
                                    chatMessageData.callState = 111;
                                    final com.torleto.client.model.item.entity.ItemDetail topic = CoterieJsonParser.parseTopic(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    callRecord.extra = topic;
                                    chatMessageData.mediaUrl = topic.resume;
                                    break;
                                }
                                case 100010: {
                                    chatMessageData.callState = 111;
                                    final ChatSessionInfo moment = FeedParser.parseFeed(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    callRecord.extra = moment;
                                    chatMessageData.mediaUrl = moment.content;
                                    break;
                                }
                                case 100024: {
                                    chatMessageData.callState = 111;
                                    final Stats post = PostJsonParser.parsePost(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    if (post != null) {
                                        callRecord.extra = post;
                                        chatMessageData.mediaUrl = post.name;
                                    }
                                    break;
                                }
                                case 100043: {
                                    chatMessageData.callState = 111;
                                    final AlbumItem comment = CommentParser.parseComment(JsonUtils.getJsonObject(jsonObject, "dataInfo"));
                                    if (comment != null) {
                                        // The parsed comment's type is forced to 1 before it is
                                        // stored as the record's extra.
                                        comment.type = 1;
                                        callRecord.extra = comment;
                                        chatMessageData.mediaUrl = comment.title;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            chatMessageData.extraObject = callRecord;
                            return true;
                        }
                        case 100005: {
                            // Shown only when updateQuota returns true and status is 1. An empty
                            // message falls back to a fixed string, and lastPosition carries the
                            // user's uid.
                            final UserInfo2 userInfo2 = new UserInfo2(jsonObject);
                            if (userInfo2.updateQuota() && userInfo2.status == 1) {
                                chatMessageData.callState = 116;
                                chatMessageData.retryCount = type;
                                chatMessageData.extraObject = userInfo2;
                                chatMessageData.mediaUrl = (StringUtils.isEmptySafe(userInfo2.message) ? UiUtils.getString(R.string.chating_item_follow_ta_look_you) : userInfo2.message);
                                chatMessageData.lastPosition = userInfo2.uid;
                                return true;
                            }
                            return false;
                        }
                        // Type 100006 is always dropped without side effects.
                        case 100006:
                            return false;
                        case 100007:
                            break giftMessage;
                        case 100008: {
                            // Unlike types 8 and 100009, this notice is not shown in chat; it is
                            // handed to TaskSubmitter as kind 7.
                            final Notice notice = ResponseParser.parseNotice(jsonObject);
                            if (notice != null) {
                                TaskSubmitter.submitTask(7, notice, false, false);
                            }
                            return false;
                        }
                        case 100009:
                            break;
                        case 100022: {
                            final CallRecord callRecord2 = new CallRecord();
                            if (!JsonModelParser.parseReply(jsonObject, callRecord2)) {
                                return false;
                            }
                            chatMessageData.callState = 111;
                            chatMessageData.retryCount = type;
                            chatMessageData.extraObject = callRecord2;
                            return true;
                        }
                        // toUid keeps a positive incoming value and otherwise falls back to 71;
                        // the other fallback-to-71 cases below follow the same rule.
                        case 100023:
                            chatMessageData.callState = 116;
                            chatMessageData.retryCount = type;
                            chatMessageData.extraObject = new UserInfo2(jsonObject);
                            chatMessageData.toUid = ((chatMessageData.toUid > 0L) ? chatMessageData.toUid : 71L);
                            chatMessageData.mediaUrl = UiUtils.getString(R.string.chating_item_ta_look_you);
                            return true;
                        // 100028 maps to callState 122 and 100029 to 115, the same split 100048
                        // applies to its childType. The "uid" field overrides toUid when present.
                        // Missing content becomes a single space rather than null, and the icon
                        // URL goes into subtitle.
                        case 100028:
                        case 100029:
                            if (type == 100028) {
                                chatMessageData.callState = 122;
                            }
                            else {
                                chatMessageData.callState = 115;
                            }
                            chatMessageData.retryCount = type;
                            chatMessageData.toUid = JsonUtils.getLongOr(jsonObject, "uid", (chatMessageData.toUid > 0L) ? chatMessageData.toUid : 71L);
                            chatMessageData.mediaUrl = JsonUtils.getStringOr(jsonObject, "content", " ");
                            chatMessageData.subtitle = JsonUtils.getStringOr(jsonObject, "icoUrl", "");
                            return true;
                        case 100030:
                            // Only reports the intimacy value for the given uid; nothing is shown.
                            ProgressReporter.reportNum(JsonUtils.getLongOr(jsonObject, "uid", 0L), JsonUtils.getDoubleOr(jsonObject, "intimacy", 0.0));
                            return false;
                        case 100031: {
                            // Parsed and submitted as task kind 0; never shown.
                            final LevelReward levelReward = new LevelReward();
                            levelReward.parse(jsonObject);
                            TaskSubmitter.submitTask(0, levelReward, true, false);
                            return false;
                        }
                        case 100032: {
                            final TaskReward taskReward = new TaskReward();
                            taskReward.parse(jsonObject);
                            // Only rewards created today, by second-based day comparison, or with
                            // no creation time are submitted. Any positive goldBean, goldValue or
                            // profitValue selects kind 10, otherwise kind 1. For example goldBean
                            // 0 and goldValue 2.5 submit kind 10.
                            if (taskReward.createAt == 0L || DateUtils.isSameDayInSeconds(System.currentTimeMillis() / 1000L, taskReward.createAt)) {
                                if (!(taskReward.goldBean > 0.0f) && !(taskReward.goldValue > 0.0f) && !(taskReward.profitValue > 0.0f)) {
                                    TaskSubmitter.submitTask(1, taskReward, true, false);
                                }
                                else {
                                    TaskSubmitter.submitTask(10, taskReward, false, false);
                                }
                            }
                            return false;
                        }
                        case 100033: {
                            final LevelInfo levelInfo = new LevelInfo();
                            levelInfo.parse(jsonObject);
                            // The level info is only persisted through CallQuotaStore; nothing is
                            // shown.
                            CallQuotaStore.saveLevelInfo(levelInfo);
                            return false;
                        }
                        case 100034:
                            if (jsonObject != null) {
                                final RewardBox rewardBox2 = new RewardBox();
                                rewardBox2.parse(jsonObject);
                                // A reward box with no items is parsed but not enqueued.
                                if (rewardBox2.rewardItems != null && rewardBox2.rewardItems.size() > 0) {
                                    TaskSubmitter.enqueueTask(10, rewardBox2, false, false, false);
                                }
                            }
                            return false;
                        case 100035: {
                            final ActivityDetail activityDetail = new ActivityDetail();
                            activityDetail.fromJson(jsonObject);
                            // The new flag is cleared while the unread and total counts each rise
                            // by one per message, before the activity is submitted as task kind 4.
                            ActivityCountStore.setNewFlag(0);
                            ActivityCountStore.setUnreadCount(ActivityCountStore.getUnreadCount() + 1);
                            ActivityCountStore.setTotalCount(ActivityCountStore.getTotalCount() + 1);
                            TaskSubmitter.submitTask(4, activityDetail, true, true);
                            return false;
                        }
                        case 100036:
                            // Types 100036 and 100037 differ only in the JSON key used for the
                            // text, "msg" or "title", and both fall back to the same string
                            // resource.
                            chatMessageData.callState = 116;
                            chatMessageData.retryCount = type;
                            chatMessageData.toUid = ((chatMessageData.toUid > 0L) ? chatMessageData.toUid : 71L);
                            chatMessageData.extraObject = new UserInfo2(jsonObject);
                            chatMessageData.mediaUrl = JsonUtils.getStringOr(jsonObject, "msg", UiUtils.getString(R.string.system_user_one_msg));
                            return true;
                        case 100037:
                            chatMessageData.callState = 116;
                            chatMessageData.retryCount = type;
                            chatMessageData.toUid = ((chatMessageData.toUid > 0L) ? chatMessageData.toUid : 71L);
                            chatMessageData.extraObject = new UserInfo2(jsonObject);
                            chatMessageData.mediaUrl = JsonUtils.getStringOr(jsonObject, "title", UiUtils.getString(R.string.system_user_one_msg));
                            return true;
                        case 100038:
                        case 100039:
                        case 100040:
                        case 100041:
                            // These types take the peer from "uid", defaulting to 70, and drop the
                            // message when it names the current user. Unlike the reply group, each
                            // parser reads the payload object itself rather than "dataInfo".
                            chatMessageData.toUid = JsonUtils.getLongOr(jsonObject, "uid", 70L);
                            if (chatMessageData.toUid == UserSession.userId) {
                                return false;
                            }
                            chatMessageData.callState = 117;
                            chatMessageData.retryCount = type;
                            switch (type) {
                                case 100038:
                                    chatMessageData.extraObject = PostJsonParser.parsePost(jsonObject);
                                    chatMessageData.mediaUrl = UiUtils.formatString(R.string.im_user_release, new Object[0]);
                                    return true;
                                case 100039:
                                    chatMessageData.extraObject = CoterieJsonParser.createCoterie(jsonObject);
                                    chatMessageData.mediaUrl = UiUtils.formatString(R.string.im_user_release, new Object[0]);
                                    return true;
                                case 100040:
                                    chatMessageData.extraObject = CoterieJsonParser.parseTopic(jsonObject);
                                    chatMessageData.mediaUrl = UiUtils.formatString(R.string.im_user_release, new Object[0]);
                                    return true;
                                case 100041:
                                    chatMessageData.extraObject = CommentParser.parseComment(jsonObject);
                                    chatMessageData.mediaUrl = UiUtils.formatString(R.string.im_user_release, new Object[0]);
                                    return true;
                                default:
                                    return false;
                            }
                        case 100042:
                            // Requires a "giftInfo" object. An already non-empty mediaUrl is kept,
                            // otherwise a fixed string is used. The profit value is rounded
                            // through NumberFormats before being stored.
                            if (JsonUtils.getJsonObject(jsonObject, "giftInfo") != null) {
                                ResponseParser.parseGiftItem(new GiftItem(), JsonUtils.getJsonObject(jsonObject, "giftInfo"));
                                chatMessageData.callState = 118;
                                chatMessageData.retryCount = 0;
                                chatMessageData.mediaUrl = (StringUtils.isEmptySafe(chatMessageData.mediaUrl) ? UiUtils.getString(R.string.received_accosted_gift) : chatMessageData.mediaUrl);
                                chatMessageData.replayProfit = NumberFormats.toRoundedFloat(JsonUtils.getDoubleOr(jsonObject, "profitValue", 0.0));
                                return true;
                            }
                            return false;
                        case 100046:
                            // toUid prefers "uid", then a positive incoming toUid, then 70, and
                            // the text is always the fixed resource string.
                            chatMessageData.callState = 119;
                            chatMessageData.retryCount = 1;
                            chatMessageData.toUid = JsonUtils.getLongOr(jsonObject, "uid", (chatMessageData.toUid > 0L) ? chatMessageData.toUid : 70L);
                            chatMessageData.mediaUrl = UiUtils.getString(R.string.give_user_my_data);
                            return true;
                        case 100047:
                            // Needs a positive "ordid". The receive text depends on the current
                            // user's memberType, loaded through ChatCache: 1 selects the second
                            // string and anything else the first.
                            if (JsonUtils.getLongOr(jsonObject, "ordid", 0L) > 0L) {
                                chatMessageData.callState = 120;
                                chatMessageData.retryCount = 1;
                                chatMessageData.replayProfit = JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0f);
                                if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 1) {
                                    chatMessageData.mediaUrl = UiUtils.getString(R.string.ask_for_photo_receive_msg2);
                                }
                                else {
                                    chatMessageData.mediaUrl = UiUtils.getString(R.string.ask_for_photo_receive_msg1);
                                }
                                return true;
                            }
                            return false;
                        case 100048: {
                            // userStatus defaults to -2 and is stored before anything else. Status
                            // 0 shows a tip, clears the session, opens the login page and stops.
                            // Any other status saves auth, rank and coin data. The message is
                            // shown only when "msg" is non-empty, with childType (default 100028)
                            // mapped to callState 122 for 100028 and 115 otherwise.
                            final int integerOr = JsonUtils.getIntegerOr(jsonObject, "userStatus", -2);
                            ClientUserManager.setUserStatus(integerOr);
                            UserProfileDao.saveScore(integerOr);
                            if (integerOr == 0) {
                                DialogHelper.showTipById(PlatformContext.getApplication(), R.string.user_state_hint3);
                                ClientSession.clearSession();
                                DeepLinkRouter.navigate((Context)PlatformContext.getInstance().tag, ServerTag.open_login, null);
                                return false;
                            }
                            final AuthInfo authInfo = new AuthInfo();
                            if (authInfo.parse(jsonObject)) {
                                UserInfoDao.savePlayerChanges(authInfo);
                                UserProfileDao.saveData28(authInfo.authState);
                            }
                            UserProfileDao.saveRankType(JsonUtils.getIntegerOr(jsonObject, "cpStatus", -1));
                            UserProfileDao.saveCoins(JsonUtils.getIntegerOr(jsonObject, "", -1));
                            final String string = JsonUtils.getString(jsonObject, "msg");
                            if (!StringUtils.isEmptySafe(string)) {
                                chatMessageData.extraObject = JsonUtils.getString(jsonObject, "icoUrl");
                                chatMessageData.retryCount = JsonUtils.getIntegerOr(jsonObject, "childType", 100028);
                                if (chatMessageData.retryCount == 100028) {
                                    chatMessageData.callState = 122;
                                }
                                else {
                                    chatMessageData.callState = 115;
                                }
                                chatMessageData.mediaUrl = string;
                                return true;
                            }
                            return false;
                        }
                        case 100049: {
                            // If "uid" names the current user, the peer is taken from toUid
                            // instead, and the message is dropped when toUid is also the current
                            // user. A positive resolved uid always reports its step, but the chat
                            // line is shown only when "msg" is non-empty.
                            long longOr = JsonUtils.getLongOr(jsonObject, "uid", 0L);
                            if (longOr == UserSession.userId) {
                                if (chatMessageData.toUid == UserSession.userId) {
                                    return false;
                                }
                                longOr = chatMessageData.toUid;
                            }
                            final int integerOr2 = JsonUtils.getIntegerOr(jsonObject, "step", 0);
                            if (longOr > 0L) {
                                ProgressReporter.reportStep(longOr, integerOr2);
                                final String string2 = JsonUtils.getString(jsonObject, "msg");
                                if (!StringUtils.isEmptySafe(string2)) {
                                    chatMessageData.callState = 114;
                                    chatMessageData.retryCount = 0;
                                    if (longOr > 0L) {
                                        chatMessageData.toUid = longOr;
                                    }
                                    else {
                                        chatMessageData.toUid = ((chatMessageData.toUid > 0L) ? chatMessageData.toUid : 70L);
                                    }
                                    chatMessageData.mediaUrl = string2;
                                    return true;
                                }
                                return false;
                            }
                            return false;
                        }
                        case 100050: {
                            // Builds a PushMessage from the payload and sends a read notice for
                            // it; this type never produces a chat line.
                            final PushMessage pushMessage = new PushMessage();
                            pushMessage.setStatus(JsonUtils.getIntegerOr(jsonObject, "msgType", 0));
                            pushMessage.setUserId(JsonUtils.getString(jsonObject, "msgId"));
                            pushMessage.setStartTime(JsonUtils.getLongOr(jsonObject, "startAt", 0L));
                            pushMessage.setEndTime(JsonUtils.getLongOr(jsonObject, "endAt", 0L));
                            pushMessage.parseJson(JsonUtils.getJsonObject(jsonObject, ""));
                            pushMessage.sendPrivateReadNotice();
                            return false;
                        }
                        case 100051: {
                            // Requires a positive toUid. Only a non-empty "msg" returns true; the
                            // fallback through MessageTypes.extractText fills callState,
                            // retryCount and mediaUrl but still returns false.
                            if (chatMessageData.toUid > 0L) {
                                final String string3 = JsonUtils.getString(jsonObject, "msg");
                                if (!StringUtils.isEmptySafe(string3)) {
                                    chatMessageData.callState = 115;
                                    chatMessageData.retryCount = 100029;
                                    chatMessageData.mediaUrl = string3;
                                    return true;
                                }
                                if (!StringUtils.isEmptySafe(MessageTypes.extractText(jsonObject))) {
                                    chatMessageData.callState = 115;
                                    chatMessageData.retryCount = 100029;
                                    chatMessageData.mediaUrl = MessageTypes.extractText(jsonObject);
                                    return false;
                                }
                            }
                            return false;
                        }
                        case 100052: {
                            // Needs a non-empty "id" and a positive "uid". The stored message text
                            // is replaced, with a formatted string when "msg" is empty. Two
                            // event-bus posts follow, one to channel 179 with code 186 and one to
                            // 178 with code 181. Nothing is shown as a new message.
                            final String string4 = JsonUtils.getString(jsonObject, "id");
                            final long longOr2 = JsonUtils.getLongOr(jsonObject, "uid", 0L);
                            if (!StringUtils.isEmptySafe(string4) && longOr2 > 0L) {
                                String s = JsonUtils.getString(jsonObject, "msg");
                                if (StringUtils.isEmptySafe(s)) {
                                    s = UiUtils.formatString(R.string.chat_withdraw_msg, new Object[0]);
                                }
                                MessageDao.updateTextByData(string4, s);
                                final Intent intent = new Intent();
                                intent.putExtra("", string4);
                                intent.putExtra("content", s);
                                intent.putExtra("nofince", 186);
                                EventBus.getDefault().postTo(179, intent);
                                final Intent intent2 = new Intent();
                                intent2.putExtra("uid", longOr2);
                                intent2.putExtra("", string4);
                                intent2.putExtra("nofince", 181);
                                EventBus.getDefault().postTo(178, intent2);
                            }
                            return false;
                        }
                        case 100053: {
                            // Copies the box fields straight from the JSON, including two link and
                            // button pairs and the item list, then enqueues it as kind 10
                            // regardless of content.
                            final RewardBox rewardBox = new RewardBox();
                            rewardBox.status = JsonUtils.getIntegerOr(jsonObject, "animation", 0);
                            rewardBox.title = JsonUtils.getString(jsonObject, "title");
                            rewardBox.remark = JsonUtils.getString(jsonObject, "content");
                            rewardBox.tagLink1 = JsonUtils.getString(jsonObject, "link");
                            rewardBox.btnName1 = JsonUtils.getString(jsonObject, "btnName");
                            rewardBox.tagLink2 = JsonUtils.getString(jsonObject, "link2");
                            rewardBox.btnName2 = JsonUtils.getString(jsonObject, "btnName2");
                            rewardBox.parseList(JsonUtils.getJsonArray(jsonObject, "list"));
                            TaskSubmitter.enqueueTask(10, rewardBox, false, false, false);
                            return false;
                        }
                        case 100054: {
                            // A ChatPrice that parses is saved against the current toUid and
                            // broadcast on channel 179 as JSON with code 187. A failed parse does
                            // nothing.
                            final ChatPrice chatPrice = new ChatPrice();
                            if (chatPrice.fromJson(jsonObject)) {
                                UserProfileDao.saveRange(chatMessageData.toUid, chatPrice);
                                final Intent intent3 = new Intent();
                                intent3.putExtra("userChatTalkInfo", JsonUtils.toJsonString(chatPrice));
                                intent3.putExtra("info_uid", chatMessageData.toUid);
                                intent3.putExtra("nofince", 187);
                                EventBus.getDefault().postTo(179, intent3);
                            }
                            return false;
                        }
                        case 100055: {
                            // Privilege flags and the channel-179 broadcast happen only when the
                            // peer is someone other than the current user. The message is shown
                            // with callState 123 in both cases.
                            if (chatMessageData.toUid != UserSession.userId) {
                                RecordDao.setFlag12(chatMessageData.toUid, true);
                                FriendService.setPrivilegeFlag(chatMessageData.toUid, 1);
                                final Intent intent4 = new Intent();
                                intent4.putExtra("userId", chatMessageData.toUid);
                                intent4.putExtra("nofince", 189);
                                EventBus.getDefault().postTo(179, intent4);
                            }
                            chatMessageData.subtitle = JsonUtils.getString(jsonObject, "ordid");
                            chatMessageData.replayProfit = JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0f);
                            chatMessageData.callState = 123;
                            chatMessageData.retryCount = 0;
                            chatMessageData.mediaUrl = UiUtils.getString(R.string.chating_ask_for_privilege_msg_hint);
                            return true;
                        }
                        case 100056: {
                            // The "height" field arrives as a string and is parsed to an int,
                            // defaulting to 0, before the popup is submitted as task kind 11.
                            if (jsonObject != null) {
                                final com.torleto.client.model.notice2.Notice popupInfo = new com.torleto.client.model.notice2.Notice();
                                popupInfo.text = JsonUtils.getString(jsonObject, "goulk");
                                popupInfo.level = StringUtils.parseIntegerOr(JsonUtils.getString(jsonObject, "height"), 0);
                                TaskSubmitter.submitTask(11, popupInfo, true, false);
                            }
                            return false;
                        }
                        case 100057: {
                            // The tip is shown only for a non-empty "msg", but the session is
                            // cleared and the login page opened in every case.
                            final String string5 = JsonUtils.getString(jsonObject, "msg");
                            if (!StringUtils.isEmptySafe(string5)) {
                                DialogHelper.showTip(PlatformContext.getApplication(), string5);
                            }
                            ClientSession.clearSession();
                            DeepLinkRouter.navigate((Context)PlatformContext.getInstance().tag, ServerTag.open_login, null);
                            return false;
                        }
                        case 200001: {
                            // Call commands are handed to CallLauncher as they are; nothing is
                            // shown.
                            CallLauncher.handleCallCommand(jsonObject);
                            return false;
                        }
                        case 200002: {
                            // Needs a callId and a positive profit. The wallet flag is set and the
                            // thread then sleeps 200 ms before the stored amount is updated. The
                            // channel-179 broadcast is sent only when MessageDao reports the
                            // update.
                            final String string6 = JsonUtils.getString(jsonObject, "callId");
                            if (!StringUtils.isEmptySafe(string6)) {
                                final float floatOr = JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0f);
                                if (floatOr > 0.0f) {
                                    UserTipsPrefs.setWalletNewStatus(true);
                                    SystemClock.sleep(200L);
                                    if (MessageDao.updateAmount(string6, floatOr)) {
                                        final Intent intent5 = new Intent();
                                        intent5.putExtra("talkCallId", string6);
                                        intent5.putExtra("callProfitValue", floatOr);
                                        intent5.putExtra("nofince", 186);
                                        EventBus.getDefault().postTo(179, intent5);
                                    }
                                }
                            }
                            return false;
                        }
                        case 200003: {
                            final String string7 = JsonUtils.getString(jsonObject, "callId");
                            if (!StringUtils.isEmptySafe(string7)) {
                                final long longOr3 = JsonUtils.getLongOr(jsonObject, "caller", 0L);
                                final long longOr4 = JsonUtils.getLongOr(jsonObject, "callee", 0L);
                                final String string8 = JsonUtils.getString(jsonObject, "msg");
                                // Hangs up the active call with reason 25 when either id is
                                // non-positive, or when both ids match the active call's roles.
                                // For an outgoing call the caller must be the current user and the
                                // callee callData.localUid; for an incoming call the caller must
                                // be callData.remoteUid and the callee the current user. The
                                // channel-187 post below runs whether or not a call was ended.
                                if (CallManager.getOrCreate(false) != null) {
                                    if (longOr3 <= 0L || longOr4 <= 0L) {
                                        CallManager.getOrCreate(false).hangUp(25);
                                    }
                                    else if ((CallManager.getOrCreate(false).isOutgoing() ? UserSession.userId : CallManager.getOrCreate(false).callData.remoteUid) == longOr3
                                            && (CallManager.getOrCreate(false).isOutgoing() ? CallManager.getOrCreate(false).callData.localUid : UserSession.userId) == longOr4) {
                                        CallManager.getOrCreate(false).hangUp(25);
                                    }
                                }
                                final Intent intent6 = new Intent();
                                intent6.putExtra("callId", string7);
                                intent6.putExtra("msg", string8);
                                intent6.putExtra("nofince", 169);
                                EventBus.getDefault().postTo(187, intent6);
                            }
                            return false;
                        }
                        // Unlisted types, including the default 0 from an envelope without "type",
                        // are dropped.
                        default:
                            return false;
                    }
                    // types 8 and 100009 carry a notice
                    final Notice notice2 = ResponseParser.parseNotice(jsonObject);
                    if (notice2 != null) {
                        // The notice is shown with callState 8. Its title is the text unless the
                        // type is 100009 or the title is empty, in which case the content is used.
                        // extraText keeps the notice's string form.
                        chatMessageData.callState = 8;
                        chatMessageData.extraObject = notice2;
                        chatMessageData.mediaUrl = notice2.title;
                        if (type == 100009 || TextUtils.isEmpty((CharSequence)notice2.title)) {
                            chatMessageData.mediaUrl = notice2.content;
                        }
                        chatMessageData.extraText = notice2.toString();
                        return true;
                    }
                    return false;
                }
                // types 7 and 100007 carry a gift
                final ItemDetail giftItem = new ItemDetail();
                if (ResponseParser.parseGift(giftItem, jsonObject)) {
                    // Type 100007 is dropped when the gift's sender or the chat's peer is the
                    // current user; type 7 skips both checks.
                    if (type == 100007) {
                        if (giftItem.fromUid == UserSession.userId) {
                            return false;
                        }
                        if (chatMessageData.toUid == UserSession.userId) {
                            return false;
                        }
                    }
                    chatMessageData.callState = 7;
                    chatMessageData.extraObject = giftItem;
                    chatMessageData.replayProfit = JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0f);
                    // Any positive profit marks the wallet as having news, in the same way the
                    // call-profit type does.
                    if (chatMessageData.replayProfit > 0.0f) {
                        UserTipsPrefs.setWalletNewStatus(true);
                    }
                    // unreadCount set by fromImMessage picks the text: 0 (outgoing) uses the
                    // gift_me string and anything else the gift_ta string.
                    if (chatMessageData.unreadCount == 0) {
                        chatMessageData.mediaUrl = UiUtils.formatString(R.string.chating_msg_text_gift_me, new Object[0]);
                    }
                    else {
                        chatMessageData.mediaUrl = UiUtils.formatString(R.string.chating_msg_text_gift_ta, new Object[0]);
                    }
                    return true;
                }
                return false;
            }
            // Type 5 takes the whole payload as a location and is always shown.
            chatMessageData.extraObject = LocationInfo.fromJson(jsonObject);
            return true;
        }
        return false;
    }

    /**
     * A null message is ignored. Every call in this class passes 0 as the numeric argument, with
     * the text meant for the push payload.
     */
    public static void applyMessageExt(final IMMessage imMessage, final long n, final String s) {
        if (imMessage != null) {
            PushMessageInfo.attachPushPayload(imMessage, n, s);
        }
    }

    public static void onRevokeNotification(final RevokeMsgNotification revokeMsgNotification) {
        if (revokeMsgNotification != null) {
            if (revokeMsgNotification.getMessage() != null && revokeMsgNotification.getMessage().getSessionType().equals((Object)SessionTypeEnum.P2P)) {}
        }
    }

    /**
     * Each call creates its own dispatcher whose callback clears the message manager's unread
     * state when an event arrives; dispatchDeferred starts the dispatcher once the callback is
     * set.
     */
    public static void registerEventListener() {
        final EventDispatcher eventDispatcher = new EventDispatcher();
        eventDispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(final EventMessage eventMessage) {
                MessageManager.getInstance().clearUnread();
            }
        });
        eventDispatcher.dispatchDeferred();
    }
}
