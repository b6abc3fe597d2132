package com.torleto.client.tools;

import android.app.Activity;
import android.content.Context;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.im.MessageManager;
import com.torleto.client.service.PaymentService;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/**
 * Chat actions started outside the chat page or after its own send: plain messages to a user,
 * and the gift orders of asking for a photo, accosting, claiming and settling, which go to the
 * server off the main thread. A refused order shows the server's text, or opens its link (for
 * example the recharge page) when it sends one.
 */
public class ChatActions {
    /**
     * The sources chatGiveBack sends: an order as the user lists' OrderLauncher makes it (91, its
     * receivers as a JSON array in tos), a claim as chatGiveBackByOrder makes it (108).
     */
    static final int SOURCE_ORDER = 91, SOURCE_CONSUME = 108;

    public static void sendTextMessage(long uid, String text) {
        send(ChatSystemMessages.createMessageWithText(uid, text));
    }

    public static void sendVoiceMessage(long uid, String path, long duration) {
        ChatMessageData message = ChatSystemMessages.createMessageWithText(uid, UiUtils.getString(R.string.chating_msg_type_sound));
        MediaInfo media = new MediaInfo();
        media.setSoundType();
        media.setLocalPath(path);
        media.duration = duration;
        message.mediaInfo = media;
        message.msgType = MsgTypeEnum.audio;
        message.callState = 3;
        send(message);
    }

    /** Removes the chat with this user from the device. */
    public static void clearChat(long uid) {
        MessageDao.deleteMessagesOfChat(uid);
    }

    public static void requestPrivilege(long uid) {
        ChatSystemMessages.sendPrivilegeRequest(uid);
    }

    /** Pays the ask-for-photo gift to the user; the request goes out as a chat message when the order is made. */
    public static void requestPhoto(long uid, Activity activity) {
        OrderParamInfo order = new OrderParamInfo();
        order.setKind("order");
        order.setSource(SOURCE_ORDER);
        order.setTos("[" + uid + "]");
        order.addId(uid);
        confirm(activity, order, uid);
    }

    /** The same request with the remark left when granting a privilege. */
    public static void requestPhoto(String remark, long uid) {
        OrderParamInfo order = new OrderParamInfo();
        order.setKind("order");
        order.setSource(SOURCE_ORDER);
        order.setTos("[" + uid + "]");
        order.setTitle(remark);
        order.addId(uid);
        confirm(PlatformContext.getApplication(), order, uid);
    }

    /** Pays the accosting gift to each of the users; each gets a greeting with it. */
    public static void placeOrder(final List<Long> uids, Activity activity) {
        final OrderParamInfo order = new OrderParamInfo();
        order.setKind("order");
        order.setSource(SOURCE_ORDER);
        StringBuilder tos = new StringBuilder();
        for (Long uid : uids) {
            order.addId(uid);
            tos.append(tos.length() > 0 ? "," : "").append(uid);
        }
        order.setTos("[" + tos + "]");
        run(activity, new Task() {
            @Override
            public EventMessage call() {
                return PaymentService.settleOrder(order, 0L);
            }
        });
    }

    /** Claims the accosting gift that came with the user's greeting, now that it was answered. */
    public static void sendGift(final OrderParamInfo order, final long uid) {
        order.setKind("consume");
        order.setSource(SOURCE_CONSUME);
        run(PlatformContext.getApplication(), new Task() {
            @Override
            public EventMessage call() {
                return PaymentService.settleOrder(order, uid);
            }
        });
    }

    /** Claims every accosting gift of the user's greetings (the request names the user who paid). */
    public static void sendGifts(final List<OrderParamInfo> orders, final long uid) {
        for (OrderParamInfo order : orders) {
            order.setKind("consume");
            order.setSource(SOURCE_CONSUME);
            order.setFuid(uid);
        }
        run(PlatformContext.getApplication(), new Task() {
            @Override
            public EventMessage call() {
                return PaymentService.settleOrders(orders, uid);
            }
        });
    }

    /** Settles the photo request of the user once a photo was sent back. */
    public static void cancelOrder(OrderParamInfo order, long uid) {
        order.setKind("consume");
        order.setSource(SOURCE_CONSUME);
        confirm(PlatformContext.getApplication(), order, uid);
    }

    private static void send(ChatMessageData message) {
        ImMessageHelper.saveToLocal(message, true);
        MessageManager.getInstance().sendMessage2(message);
    }

    private static void confirm(Context context, final OrderParamInfo order, final long uid) {
        run(context, new Task() {
            @Override
            public EventMessage call() {
                return PaymentService.confirmOrder(order, uid);
            }
        });
    }

    private interface Task {
        EventMessage call();
    }

    private static void run(final Context context, final Task task) {
        final EventDispatcher dispatcher = new EventDispatcher();
        // one callback for both steps, as OrderLauncher does: the work off the main thread, then the result on it
        EventCallback callback = new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                if (!msg.sticky) {
                    dispatcher.enqueue(task.call());
                    dispatcher.sendToHandler();
                } else if (Boolean.FALSE.equals(msg.getFirst())) {
                    Object link = msg.getThird();
                    if (link != null && !StringUtils.isEmptySafe(link.toString())) {
                        DeepLinkRouter.handleLink(context, link.toString(), true, null);
                    } else if (msg.getSecond() != null) {
                        DialogHelper.showTip(context, msg.getSecond().toString());
                    }
                }
            }
        };
        dispatcher.setCallbacks(callback, callback);
        dispatcher.dispatchDeferred();
    }
}
