/*
 * Holds one outgoing chat message with its send state and timing fields. The sequence starts at 0
 * and gets a value from ImMessageHelper only when refreshSequence is called.
 */
package com.torleto.client.platform.im;

import com.torleto.client.model.comment.ChatMessageData;

public class ChatSendTask{
    private long sequence = 0L;
    public Object payload = null;
    public int status = 0;
    public long startTime = 0;
    public long deadline = 0;
    public long lastTime = 0;
    ChatMessageData chatInfo = null;
    public short flags = 0;
    public boolean sent = false;
    public boolean cancelled = false;
    public boolean isUploading = false;

    public ChatSendTask(ChatMessageData info) {
        chatInfo = info;
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Each call asks ImMessageHelper again, so getSequence returns the value from the latest call.
     */
    public void refreshSequence() {
        sequence = ImMessageHelper.applyMsgSequence(chatInfo,true);
    }

    public ChatMessageData getChatInfo(){
        return chatInfo;
    }
}
