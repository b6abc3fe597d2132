/*
 * Receives a task when its run ends, together with the exception doWork threw, or null on success.
 */
package com.torleto.platform.libs.task;

public interface TaskListener
{
    void onComplete(final Task task, final Exception exp);
}
