// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers. See NimStandIn for how it works.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public interface MsgService {
    void sendMessage(IMMessage message, boolean resend);

    void registerCustomAttachmentParser(MsgAttachmentParser parser);

    void clearUnreadCount(String account, SessionTypeEnum sessionType);

    void deleteChattingHistory(IMMessage message);

    List<IMMessage> queryMessageListByUuidBlock(List<String> uuids);

    void saveMessageToLocalEx(IMMessage message, boolean notify, long time);
}
