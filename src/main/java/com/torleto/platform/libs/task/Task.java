/*
 * Base for runnable work items that a thread pool can order by priority: run calls doWork, then
 * reports the outcome to the shared TaskCallback and to an optional TaskListener. setCallback must
 * come before run or tryStart, because both of them call into the callback. TaskManager.execute
 * sets the callback before it submits a task.
 */
package com.torleto.platform.libs.task;

import com.torleto.platform.tools.AppLogs;

public abstract class Task implements Comparable, Runnable
{
    protected int priority = 5;
    public String tag = "";
    boolean succeeded = false;
    /**
     * Stays 0 until setState or tryStart changes it. tryStart writes 1, and isFinished treats only
     * 3 as finished.
     */
    int state = 0;

    public abstract String getName();
    public abstract void doWork();

    private TaskListener listener = null;

    TaskCallback callback = null;

    @Override
    public void run()
    {
        try
        {
            doWork();
            // Success is recorded only if doWork left state at 0, so a doWork that calls setState
            // leaves succeeded false.
            if(state == 0)
            {
                succeeded = true;
            }
            // On success the callback hears first and then the listener; on failure the listener
            // hears first.
            callback.onComplete(this, null);
            if(listener != null) listener.onComplete(this, null);
        }
        catch(Exception exp)
        {
            AppLogs.logException(exp);
            succeeded = false;
            if(listener != null) listener.onComplete(this, exp);
            callback.onComplete(this, exp);
        }

    }

    @Override
    public int compareTo(Object o)
    {
        // The cast requires every compared item to be a Task.
        Task task = (Task)o;
        return comparePriority(task);
    }

    public int comparePriority(Task task)
    {
        // The order is reversed: priority 8 against 5 gives -1, so a PriorityBlockingQueue, which
        // takes the smallest first, hands out the higher priority first.
        if(this.getPriority() < task.getPriority())
            return 1;
        else if(this.getPriority() > task.getPriority())
            return -1;
        else
            return 0;
    }

    public int getPriority()
    {
        return priority;
    }

    // 1 started, 3 finished
    public void setState(int state)
    {
        this.state = state;
    }

    public boolean isFinished()
    {
        return state == 3;
    }

    public boolean isSucceeded()
    {
        return succeeded;
    }

    public boolean tryStart()
    {
        // Any state other than 1, 2 or 3 counts as not started, and the callback's locked flag
        // then decides. TaskManager's callback is locked, so such a task returns false.
        if(state != 1 && state != 2 && state != 3)
        {
            if(!callback.locked)
            {
                state = 1;
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    public void setCallback(final TaskCallback callback)
    {
        this.callback = callback;
    }
}
