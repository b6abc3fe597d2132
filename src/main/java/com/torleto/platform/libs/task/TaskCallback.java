/*
 * Completion hook shared by tasks, plus a locked flag that Task.tryStart reads to refuse starting
 * a task that has not started yet.
 */
package com.torleto.platform.libs.task;

public abstract class TaskCallback
{
    public boolean locked = false;

    public abstract void onComplete(final Task task, final Exception exp);
}
