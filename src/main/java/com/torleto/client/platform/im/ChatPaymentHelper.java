/*
 * Copies payment and order details from a PaymentChatInfo onto an outgoing chat message, both as
 * remote keys and as message fields, and stores payment state for each friend through
 * FriendService. The reply order id last saved for a friend stops the same reply from being
 * applied twice.
 */
package com.torleto.client.platform.im;

import com.torleto.client.storage.FriendService;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.overt.PaymentChatInfo;
import com.torleto.platform.libs.StringUtils;

public class ChatPaymentHelper {
    public static void applyPaymentInfo(ChatMessageData msg, PaymentChatInfo pd, long friendId){
        if (pd != null) {
            if (pd.getChatChage() > 0) {// 消息本身收费，需要设置chatCharge
                msg.putRemote("chat_charge", 1);
                msg.chatCharge = pd.getChatChage();

                // Runs after chatCharge is assigned, so the message gets the ccge flag as well as
                // chat_charge.
                CallSignHelper.applyChargeFlag(msg);

            }
            if (pd.getOrdid() > 0) {
                msg.putRemote("cc_ord", pd.getOrdid());
                msg.ccOrder = pd.getOrdid();
            }
            if(!StringUtils.isEmptySafe(pd.getOrdSign())){
                msg.putRemote("cc_sign", pd.getOrdSign());
                msg.ccSign = pd.getOrdSign();
            }

            // If the reply order id equals the one already saved for this friend, the profit and
            // reply fields below are skipped. The charge, order and sign fields above are still
            // applied.
            long selfNid = FriendService.getLastReplayOrder(friendId);
            if (pd.getReplayOrdid() > 0 && pd.getReplayOrdid() == selfNid) {// 回复订单已记录过，不再重复处理
                return;
            }
            if (pd.getProfitValue() > 0f) {
                msg.putRemote("cc_profitValue", pd.getProfitValue());
                msg.profitValue = pd.getProfitValue();
            }
            if(pd.getReplayOrdid() > 0){
                msg.putRemote("cc_replay_ord", pd.getReplayOrdid());
                msg.replayOrder = pd.getReplayOrdid();
                // Saving the id here makes a later call with the same reply order id stop at the
                // check above.
                FriendService.saveReplayOrder(friendId, pd.getReplayOrdid());
            }
            if(!StringUtils.isEmptySafe(pd.getReplayOrdSign())){
                msg.putRemote("cc_replay_sign", pd.getReplayOrdSign());
                msg.replaySign = pd.getReplayOrdSign();
            }
            if(pd.getReplayProfitValue() > 0f){
                msg.putRemote("cc_replay_profitValue", pd.getReplayProfitValue());
                msg.replayProfit = pd.getReplayProfitValue();
            }
        }
    }

    /**
     * Stores the payment info only when the chat charge is positive; null info or a zero charge is
     * ignored.
     */
    public static void applyChatCharge(long friendId, PaymentChatInfo pd) {
        if (pd != null && pd.getChatChage() > 0) {
            FriendService.savePaymentInfo(friendId, pd);
        }
    }
}
