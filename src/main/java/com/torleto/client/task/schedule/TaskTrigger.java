package com.torleto.client.task.schedule;

import android.content.Intent;

import com.torleto.client.constant.UserSession;
import com.torleto.client.platform.BRExt;
import com.torleto.client.service.PaymentService;
import com.torleto.client.service.UserApi;
import com.torleto.client.task.KeyedTask;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.platform.PlatformContext;

/**
 * Refreshes the logged-in user's data by task id: 1 and 5 the user's own details, 2 and 4 the
 * wallet, 3 both (after a login) and the day's sign-in and tasks.
 */
public class TaskTrigger {

    public static void triggerTasks(int[] ids) {
        for (int id : ids) {
            triggerTaskNow(id, true, true);
        }
    }

    /**
     * now: run on the task queue at once; otherwise the app service runs the id after its delay
     * (command 171). remote: a failed wallet request falls back to the stored wallet.
     */
    public static void triggerTaskNow(int id, boolean now, boolean remote) {
        if (UserSession.userId <= 0) {
            return;
        }
        if (!now) {
            Intent intent = new Intent(BRExt.APP_SERVICE_ACTION);
            intent.putExtra("nofince", 171);
            intent.putExtra("talkId", id);
            BRExt.sendAuthBroadcast(PlatformContext.getApplication(), intent);
            return;
        }
        switch (id) {
            case 1:
            case 5:
                TaskManager.getInstance().submitTask(TaskFactory.createLongTask(UserSession.userId));
                break;
            case 2:
            case 4:
                TaskManager.getInstance().submitTask(new WalletTask(remote));
                break;
            case 3:
                triggerTaskNow(1, true, remote);
                triggerTaskNow(2, true, remote);
                TaskManager.getInstance().submitTask(new DailyTask());
                break;
        }
    }

    /**
     * ok: the action that calls for the refresh succeeded; nothing is refreshed otherwise.
     */
    public static void triggerTask(int id, boolean ok) {
        if (ok) {
            triggerTaskNow(id, true, true);
        }
    }

    public static void triggerDefault() {
        triggerTaskNow(3, true, true);
    }

    static class WalletTask extends KeyedTask {
        final boolean remote;

        WalletTask(boolean remote) {
            this.remote = remote;
        }

        @Override
        public String getTaskKey() {
            return "wallet_" + UserSession.userId;
        }

        @Override
        public void doWork() {
            PaymentService.loadAccountState(remote);
        }
    }

    /** The day's sign-in and task list, which the Me tab's sign-in and the task dialog show. */
    static class DailyTask extends KeyedTask {
        @Override
        public String getTaskKey() {
            return "daily_" + UserSession.userId;
        }

        @Override
        public void doWork() {
            UserApi.fetchAccountInfo();
            UserApi.fetchLevelList();
        }
    }
}
