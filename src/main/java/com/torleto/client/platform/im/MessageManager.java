/*
 * Coordinates sending chat messages through an ImMessageSender queue held by a lazily created
 * singleton. Callers build a ChatSendTask from a ChatMessageData with createTask, which makes sure
 * the SDK message exists and assigns a sequence id. sendTask then sets a status that picks the
 * timeouts and hands the task to enqueue. Sequence ids let getTask and updateStatus find a pending
 * task again. The session manager calls start after a successful login, and stop then release on
 * logout; after that, getInstance builds a fresh instance.
 */
package com.torleto.client.platform.im;

import com.torleto.client.model.comment.ChatMessageData;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Random;

public class MessageManager {
    /**
     * Synchronized, so two threads can't each build an instance. After release nulls instance, the
     * next call creates a new one with a new queue.
     */
    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
            instance.initQueue();
        }
        return instance;
    }

    void initQueue() {
        if (taskQueue == null) {
            taskQueue = new ImMessageSender();
        }
    }

    public void start() {
        // Recreates the queue when none exists, then wakes it.
        if (taskQueue == null) {
            taskQueue = new ImMessageSender();
        }
        taskQueue.wakeUp();
    }

    public void stop() {
        if (taskQueue != null) {
            // Pending tasks are flushed with a false flag and code 2. Unlike release, this keeps
            // the queue object, so start can wake it again.
            taskQueue.flushPending(false, 2);
        }
    }

    public synchronized void release() {
        if (taskQueue != null) {
            // Stops the queue before dropping both it and the singleton, so the next getInstance
            // starts clean.
            taskQueue.stop();
            taskQueue = null;
        }
        instance = null;
    }

    public ChatSendTask getTask(IMMessage imMessage) {
        if (imMessage == null) {
            return null;
        }

        if (taskQueue == null) {
            return null;
        }

        // A message without a positive sequence id cannot match a queued task, so null is
        // returned.
        long sequenceId = ImMessageHelper.getMsgSequence(imMessage);
        if (sequenceId <= 0) {
            return null;
        }
        return taskQueue.getPending(sequenceId);
    }

    public void updateStatus(ChatMessageData msgData) {
        if (msgData == null) {
            return;
        }

        if (taskQueue == null) {
            return;
        }

        long sequenceId = ImMessageHelper.applyMsgSequence(msgData, false);
        if (sequenceId <= 0) {
            return;
        }

        // Statuses 1 to 3 give the task state 1, and status 4 gives it -1. Any other status leaves
        // the queue unchanged.
        switch (msgData.sendStatus) {
            case 1:
            case 2:
            case 3:
                taskQueue.setState(sequenceId, (short) 1);
                break;
            case 4:
                taskQueue.setState(sequenceId, (short) -1);
                break;
        }
    }

    static long nextSequence() {
        // Seeds from a random start. If nextInt gives 499, sequence becomes 500 and the first call
        // returns 501, then 502, 503 and so on. The seed is redone whenever sequence is zero or
        // negative.
        if (sequence <= 0) {
            sequence = new Random().nextInt(1000) + 1;
        }
        return ++sequence;
    }

    protected boolean sendToServer(ChatMessageData msgData, boolean withReceipt) {
        MsgService service = NIMClient.getService(MsgService.class);
        // Hands the message to the SDK and returns true without waiting for the SDK's result.
        service.sendMessage(msgData.imMessage, false);
        return true;
    }

    public boolean enqueue(ChatSendTask task, boolean checkOnline, boolean imCallback) {
        if (task == null) {
            return false;
        }

        // When offline, the task is reported back through notifyStatus with false and code 2
        // instead of being queued, and the caller gets false.
        if (checkOnline && !NimSessionManager.getInstance().isOnline()) {
            taskQueue.notifyStatus(task, false, 2);
            return false;
        }

        // The start time is reset on each enqueue. The deadline and lastTime both come from the
        // task's status through ChatTimeouts, so the status must be set before this call.
        task.startTime = System.currentTimeMillis();
        task.deadline = ChatTimeouts.getTimeout(task.status);
        task.lastTime = ChatTimeouts.getRetryTimeout(task.status);
        taskQueue.enqueueSend(task, imCallback);
        return true;
    }

    public static ChatSendTask createTask(ChatMessageData msgData) {
        ChatSendTask task = new ChatSendTask(msgData);

        // Builds the SDK message on demand. If it is still null afterwards, the task is abandoned
        // and null is returned.
        if (msgData.imMessage == null) {
            ImMessageHelper.buildImMessage(msgData);
        }

        if (msgData.imMessage == null) {
            return null;
        }

        task.refreshSequence();
        task.startTime = System.currentTimeMillis();
        return task;
    }

    public boolean sendMessage2(ChatMessageData msgData) {
        return sendTask(msgData, false);
    }

    public boolean sendTask(ChatMessageData chatMessageData, boolean uploading) {
        ChatSendTask task = createTask(chatMessageData);
        if (task == null) {
            return false;
        }

        task.isUploading = uploading;
        // Status 4 is the default, and 5 replaces it when the message carries media. enqueue later
        // uses the status to pick the timeouts.
        task.status = 4;

        if (chatMessageData.mediaInfo != null) {
            task.status = 5;
        }

        enqueue(task, true, false);

        return true;
    }

    private static MessageManager instance;
    private ImMessageSender taskQueue = null;
    private static int sequence;

    public void clearUnread() {
        // Clears the unread count of the peer-to-peer session whose account id is "0".
        NIMClient.getService(MsgService.class).clearUnreadCount("0", SessionTypeEnum.P2P);
    }
}
