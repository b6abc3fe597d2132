/*
 * Static constructors for the app's sync tasks. Each create method only builds a task for the
 * caller to run, while enqueueDefaultTask builds and submits a push-token update in one step.
 */
package com.torleto.client.task;

import com.torleto.client.model.comment.CallSession;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.param.AccountInfo;
import com.torleto.client.model.param.IntParamInfo;
import com.torleto.client.task.sync.AccountCheckTask;
import com.torleto.client.task.sync.BatchSendTask;
import com.torleto.client.task.sync.ImUploadTask;
import com.torleto.client.task.sync.RegCodeTask;
import com.torleto.client.task.sync.RegUhTask;
import com.torleto.client.task.sync.RetryBackoffTask;
import com.torleto.client.task.sync.SendRealTipTask;
import com.torleto.client.task.sync.TalkStateUpdateTask;
import com.torleto.client.task.sync.UserInfoTask;
import com.torleto.client.task.sync.UserPushUpdateTask;

public class TaskFactory {
    public static UserInfoTask createLongTask(long id) {
        return new UserInfoTask(id);
    }

    public static ImUploadTask createListTask(ChatMessageData chatMessageData) {
        return new ImUploadTask(chatMessageData);
    }

    /**
     * The state is passed to TalkStateUpdateTask as given.
     */
    public static TalkStateUpdateTask createModelTask(CallSession callSession, int state) {
        return new TalkStateUpdateTask(callSession, state);
    }

    /**
     * Same task type as createModelTask, built with a begin and end pair instead of a single
     * state.
     */
    public static TalkStateUpdateTask createModelRangeTask(CallSession callSession, int begin, int end) {
        return new TalkStateUpdateTask(callSession, begin, end);
    }

    public static RegUhTask createParamTask(IntParamInfo intParamInfo) {
        return new RegUhTask(intParamInfo);
    }

    public static AccountCheckTask createItemTask(ActionResult actionResult) {
        return new AccountCheckTask(actionResult);
    }


    public static RegCodeTask createNamedTask(String phone) {
        return new RegCodeTask(phone);
    }

    /**
     * page is passed through unchanged to BatchSendTask.
     */
    public static BatchSendTask createParamIndexTask(AccountInfo accountInfo, int page) {
        return new BatchSendTask(accountInfo, page);
    }



    /**
     * Called by PushManager whenever the token may need syncing. TaskManager keeps only the latest
     * task per name, so repeated calls collapse: the earlier entry is removed from tracking and
     * given state 2.
     */
    public static void enqueueDefaultTask() {

        TaskManager.getInstance().submitTask(new UserPushUpdateTask());
    }


    /**
     * Builds a new RetryBackoffTask on each call without submitting it.
     */
    public static RetryBackoffTask createCollectTask() {
        return new RetryBackoffTask();
    }

    public static SendRealTipTask createIdIndexTask(long id, int state) {
        return new SendRealTipTask(id, state);
    }
}
