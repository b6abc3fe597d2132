/*
 * Submits Tasks to a thread pool that is created on the first execute call, and whose queue orders
 * waiting tasks by Task priority. Every task gets the same callback, which forwards each
 * completion to whatever listener is set at that moment, so setListener may be called before or
 * after execute. execute is synchronized, so concurrent first calls build a single pool.
 */
package com.torleto.platform.libs.task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskManager
{
    private ThreadPoolExecutor executor;
    private int corePoolSize = 4;
    private int maxPoolSize = 12;
    private int keepAliveSeconds = 3;
    /**
     * Waiting work is ordered by Task.compareTo, so only Task instances may be queued. 64 is only
     * the starting capacity of this growing queue.
     */
    private BlockingQueue<Runnable> taskQueue = new PriorityBlockingQueue<Runnable>(64);
    private TaskListener listener = null;
    private TaskCallback callback = null;

    private void initPool()
    {
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, taskQueue);
        callback = new TaskCallback()
        {
            @Override
            public void onComplete(final Task task, final Exception exp)
            {
                if(listener != null)
                {
                    listener.onComplete(task, exp);
                }
            }
        };
        // Locked makes Task.tryStart return false for any task still in its unstarted state.
        callback.locked = true;
    }

    public void setListener(final TaskListener listener)
    {
        this.listener = listener;
    }

    public synchronized void execute(final Task task)
    {
        if(executor == null)
        {
            initPool();
        }
        task.setCallback(callback);
        // While fewer than four pool threads exist, each submission starts a new thread; after
        // that, tasks wait in the priority queue.
        executor.execute(task);
    }
}
