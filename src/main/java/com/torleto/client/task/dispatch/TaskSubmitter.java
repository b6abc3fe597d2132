package com.torleto.client.task.dispatch;

import com.torleto.client.tools.task.TaskDialogLauncher;

/**
 * Builds the launcher of a task dialog (the types of TaskDialogLauncher) and queues it on the
 * TaskDispatcher. A retryable dialog passes the turn on when it cannot be shown and keeps its place
 * when stale dialogs are dropped; atFront puts it before the queued ones.
 */
public class TaskSubmitter {

    public static void submitTask(int type, Object payload, boolean retryable, boolean atFront) {
        enqueueTask(type, payload, retryable, atFront, false);
    }

    /** As submitTask; useAppContext shows the dialog on the platform context, not the top activity. */
    public static void enqueueTask(int type, Object payload, boolean retryable, boolean atFront, boolean useAppContext) {
        TaskDialogLauncher launcher = retryable ? TaskDialogLauncher.createRetryable(type, payload)
                : TaskDialogLauncher.create(type, payload);
        launcher.setUseAppContext(useAppContext);
        TaskDispatcher.getInstance().submit(launcher, retryable, atFront);
    }
}
