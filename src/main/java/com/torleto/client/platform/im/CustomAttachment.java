/*
 * Builds and carries the JSON bodies of custom IM messages for the NetEase NIM SDK. The class is
 * both the attachment and its parser. The SDK calls parse with a received body, and every static
 * format method calls parse too, so each instance holds one JSON string in m_customBody, which
 * toJson hands back unchanged. Each format method fills a data object from its input and passes it
 * to wrap. wrap nests the data under "result" beside an integer "type" code that is fixed for that
 * method.
 */
package com.torleto.client.platform.im;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.PushMessage;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.comment.UserInfo2;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.jtycore.R;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

public class CustomAttachment implements MsgAttachment, MsgAttachmentParser {

    /**
     * Returns the stored body. On an instance not built through parse, this is the empty string
     * from the field initializer, as with the parser instance registered with the SDK.
     */
    public String getContent() {
        return m_customBody;
    }

    @Override
    public String toJson(boolean send) {
        // The send flag is not consulted, so the SDK always gets the body exactly as parse stored
        // it.
        return m_customBody;
    }

    @Override
    public CustomAttachment parse(String body) {
        // Returns a new instance and leaves the receiver untouched. The format methods therefore
        // assign the result, and the blank instance they created first is discarded.
        CustomAttachment attachment = new CustomAttachment();
        attachment.m_customBody = body;
        return attachment;
    }

    /**
     * Gives every outgoing body the same envelope. For example, wrap(100046, {"uid":42}) yields an
     * object whose "type" is 100046 and whose "result" is that data object.
     */
    private static JSONObject wrap(int what, JSONObject data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", what);
        jsonObject.put("result", data);
        return jsonObject;
    }

    public static CustomAttachment format(ChatMessageData msgData) {
        // Precondition: msgData.extraObject must be an ItemDetail. Any other type fails the cast
        // with ClassCastException, and null fails on the first field read.
        ItemDetail itemDetail = (ItemDetail) msgData.extraObject;
        CustomAttachment attachment = new CustomAttachment();

        JSONObject data = new JSONObject();
        data.put("piece", itemDetail.piece);
        data.put("createAt", itemDetail.createdAt);
        // The profit comes from the message, not the item, so callers must set replayProfit before
        // formatting.
        data.put("profitValue", msgData.replayProfit);

        JSONObject giftInfo = new JSONObject();
        giftInfo.put("id", itemDetail.id);
        giftInfo.put("title", itemDetail.title);
        giftInfo.put("icoUrl", itemDetail.iconUrl);
        giftInfo.put("giftType", itemDetail.giftType);

        data.put("giftInfo", giftInfo);

        JSONObject jsonObject = wrap(100007, data);
        attachment = attachment.parse(jsonObject.toString());

        return attachment;
    }

    public static CustomAttachment formatUserReal(UserInfo2 userInfo2) {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        // The timestamp is taken from DateUtils in seconds when the method runs, not from the user
        // data.
        data.put("createAt", DateUtils.currentTimeSeconds());
        data.put("icoUrl", userInfo2.headerUrl);
        data.put("title", userInfo2.message);
        data.put("link", userInfo2.link);
        data.put("btnName", userInfo2.btnName);
        data.put("thisMsgType", "UserReal");
        JSONObject jsonObject = wrap(100037, data);
        return attachment.parse(jsonObject.toString());
    }

    public static CustomAttachment formatSendAccostedGift(OrderParamInfo param) {
        CustomAttachment attachment = new CustomAttachment();

        JSONObject data = new JSONObject();
        // The piece count is fixed at one here, unlike format, which copies it from the item.
        data.put("piece", 1);
        data.put("ordid", param.getOrderId());
        data.put("profitValue", param.getPrice());
        data.put("createAt", DateUtils.currentTimeSeconds());

        JSONObject giftInfo = new JSONObject();
        // getProduct() is called once per field and must be non-null for all four reads.
        giftInfo.put("id", param.getProduct().id);
        giftInfo.put("title", param.getProduct().title);
        giftInfo.put("icoUrl", param.getProduct().iconUrl);
        giftInfo.put("giftType", param.getProduct().giftType);
        data.put("giftInfo", giftInfo);

        JSONObject jsonObject = wrap(100042, data);
        attachment = attachment.parse(jsonObject.toString());

        return attachment;
    }

    public static CustomAttachment formatSendMyUserInfo() {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        // Carries only the current session's user id, read from UserSession when the method runs.
        data.put("uid", UserSession.userId);
        JSONObject jsonObject = wrap(100046, data);
        attachment = attachment.parse(jsonObject.toString());
        return attachment;
    }

    public static CustomAttachment formatSendAskForPhoto(OrderParamInfo param) {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        data.put("ordid", param.getOrderId());
        data.put("profitValue", param.getPrice());
        JSONObject jsonObject = wrap(100047, data);
        attachment = attachment.parse(jsonObject.toString());
        return attachment;
    }

    public static CustomAttachment formatSendMsgAlreadyRead(PushMessage pushMessage) {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        data.put("msgType", pushMessage.getStatus());

        // The body takes one of two shapes. With no user id, it marks a time window through
        // startAt and endAt. Otherwise it puts the user id under msgId and omits the window. The
        // ext object is added in both cases.
        if (pushMessage.isUserIdEmpty()) {
            data.put("startAt", pushMessage.getStartTime());
            data.put("endAt", pushMessage.getEndTime());
        } else {
            data.put("msgId", pushMessage.getUserId());
        }

        JSONObject ext = new JSONObject();
        ext.put("cmd", pushMessage.getCommand());
        ext.put("type", pushMessage.getType());
        data.put("ext", ext);

        JSONObject jsonObject = wrap(100050, data);
        attachment = attachment.parse(jsonObject.toString());

        return attachment;
    }

    public static CustomAttachment formatSendMeScreenshots() {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        data.put("cmd", "private");
        data.put("type", 0);
        // The text is resolved from resources when the body is built, so the body holds the string
        // in the sender's current language rather than a resource key.
        data.put("msg", UiUtils.getString(R.string.chat_private_screenshots_msg));
        JSONObject jsonObject = wrap(100051, data);
        attachment = attachment.parse(jsonObject.toString());
        return attachment;
    }

    public static CustomAttachment formatSendMsgWithdraw(ChatMessageData msgData) {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        data.put("id", msgData.payload);
        data.put("uid", UserSession.userId);
        // The group id wins when both values are positive. When neither seqId nor lastAck is
        // positive, the body has only id and uid.
        if (msgData.seqId > 0) {
            //群聊
            data.put("gid", msgData.seqId);
        } else if (msgData.lastAck > 0) {
            //房间
            data.put("roomId", msgData.lastAck);
        }
        JSONObject jsonObject = wrap(100052, data);
        attachment = attachment.parse(jsonObject.toString());
        return attachment;
    }

    public static CustomAttachment formatSendPrivilegeMsg(ChatMessageData msgData) {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        // Both fields are optional. An empty subtitle, or a profit of zero or less, leaves out its
        // key, so when both are missing the result object is empty.
        if (!StringUtils.isEmptySafe(msgData.subtitle)) {
            data.put("ordid", msgData.subtitle);
        }
        if (msgData.replayProfit > 0) {
            data.put("profitValue", msgData.replayProfit);
        }
        JSONObject jsonObject = wrap(100055, data);
        attachment = attachment.parse(jsonObject.toString());
        return attachment;
    }

    public static CustomAttachment formatSend100028Msg(ChatMessageData msgData) {
        CustomAttachment attachment = new CustomAttachment();
        JSONObject data = new JSONObject();
        data.put("uid", UserSession.userId);
        // The message's mediaUrl is sent under the content key.
        data.put("content", msgData.mediaUrl);
        JSONObject jsonObject = wrap(100028, data);
        attachment = attachment.parse(jsonObject.toString());
        return attachment;
    }

    /**
     * Starts empty and is written only through parse, which sets it on the new instance it
     * returns.
     */
    String m_customBody = "";
}
