/*
 * Keeps two separate sets of chat payment data: a spend set (order id, order sign, amount) and a
 * reply set filled from a received chat message. setSpendChat and setPaymentChat each fill one set
 * plus the shared charge flag. clearSpend and clearPayment each reset one set and leave the charge
 * flag and link alone. isFreeUser and isContinuitySend read only the spend set and the charge
 * flag.
 */
package com.torleto.client.model.overt;

import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

//存储聊天消息等支付信息
public class PaymentChatInfo {

    private int m_chatChage;
    private long m_ordid;
    private float m_profitValue;
    private long m_replay_ordid;
    private float m_replay_profitValue;
    private String m_ordSign;

    private String m_replay_ordSign;

    private String m_link;

    /**
     * 是否是收费聊天
     */
    public int getChatChage(){  return m_chatChage; };
    public void setChatChage(int mChatChage){  m_chatChage=mChatChage; };

    /**
     * 支付消息id
     */
    public long getOrdid(){ return m_ordid; };
    public void setOrdid(long mOrdid){ m_ordid=mOrdid; };

    /**
     * 支付消息 ordSign
     */
    public String getOrdSign(){ return m_ordSign; };
    public void setOrdSign(String mOrdSign){ m_ordSign=mOrdSign; };

    /**
     * 支付金额
     */
    public float getProfitValue(){ return m_profitValue; };
    public void setProfitValue(float mProfitValue){ m_profitValue=mProfitValue; };

    /**
     * 回复ID 充值成功使用
     * /聊天收款ID 聊天中发送
     */
    public long getReplayOrdid(){  return m_replay_ordid; };
    public void setReplayOrdid(long mReplyOrdid){  m_replay_ordid=mReplyOrdid; };


    /**
     * 充值成功使用
     * /聊天收款orderSign 聊天中发送
     */
    public String getReplayOrdSign(){  return m_replay_ordSign; };
    public void setReplayOrdSign(String mReplyOrdSign){ m_replay_ordSign=mReplyOrdSign; };

    /**
     * 充值成功使用
     * /聊天收款金额 聊天中发送
     */
    public float getReplayProfitValue(){  return m_replay_profitValue; };
    public void setReplayProfitValue(float mReplyProfitValue){  m_replay_profitValue=mReplyProfitValue; };


    public String getLink(){ return m_link; };
    public void setLink(String mLink){ m_link=mLink; };

    @Override
    public String toString()
    {
        String jsonStr = JsonUtils.toJsonString(this);
        return jsonStr != null ? jsonStr : "";
    }

   /**
    * True unless the order id and the charge flag are both positive; for example, order 12 with
    * charge 0 counts as free.
    */
   public boolean isFreeUser(){
        return !(m_ordid>0&&m_chatChage>0);
   }
   /**
    * True when a spend order sign is present or the spend order id is positive; either one is
    * enough.
    */
   public boolean isContinuitySend(){
        return !StringUtils.isEmptySafe(m_ordSign)||m_ordid>0;
   }
   /**
    * Copies only the spend set and the charge flag from the other instance; its reply fields and
    * link are not taken.
    */
   public void setSpendChat(PaymentChatInfo data){
       m_chatChage=data.getChatChage();
       m_profitValue=data.getProfitValue();
       m_ordid=data.getOrdid();
       m_ordSign=data.getOrdSign();
   }
   /**
    * Maps the message's chatCharge, profitValue, ccOrder and ccSign onto the charge flag and the
    * reply set.
    */
   public void setPaymentChat(ChatMessageData data){
       m_chatChage=data.chatCharge;
       m_replay_profitValue=data.profitValue;
       m_replay_ordid=data.ccOrder;
       m_replay_ordSign=data.ccSign;
   }
   public void clearPayment(){
       m_replay_ordid=0;
       m_replay_ordSign=null;
       m_replay_profitValue=0;
   }
   public void clearSpend(){
       m_ordid=0;
       m_ordSign=null;
       m_profitValue=0;
   }

}
