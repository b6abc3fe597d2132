/*
 * A lazy singleton that runs KeyedTasks on a platform executor and tracks them by name in a static
 * map. Submitting a name that is already tracked removes the old task and sets its state to 2. The
 * new task is then recorded and executed. The executor's completion listener removes the name once
 * a task succeeds or finishes.
 */
package com.torleto.client.task;

import com.torleto.platform.libs.task.Task;
import com.torleto.platform.libs.task.TaskListener;
import com.torleto.platform.tools.AppLogs;

import java.util.HashMap;

public class TaskManager {
    TaskListener completionListener = new TaskListener() {
        @Override
        public void onComplete(Task task, Exception exc) {
            if (task.isSucceeded()) {
                TaskManager.this.removeTaskByKey(task.getName());
            } else if (task.isFinished()) {
                TaskManager.this.removeTaskByKey(task.getName());
            }

        }
    };
    com.torleto.platform.libs.task.TaskManager executor = new com.torleto.platform.libs.task.TaskManager();
    protected static HashMap<String, KeyedTask> runningTasks = new HashMap<>(10);


    private TaskManager() {
    }

    private static TaskManager instance = null;

    /**
     * The completion listener is attached only when the instance is first created.
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
            instance.executor.setListener(instance.completionListener);
        }
        return instance;
    }


    private synchronized void removeTaskByKey(String key) {
        if (runningTasks.containsKey(key)) {
            synchronized (runningTasks) {
                runningTasks.remove(key);
            }
        }
    }

    // 同名任务只保留最新提交的一个
    public synchronized void submitTask(KeyedTask task) {

        if (runningTasks.containsKey(task.getName())) {
            synchronized (runningTasks) {
                KeyedTask prevTask = runningTasks.remove(task.getName());
                if (prevTask != null) {
                    prevTask.setState(2);
                }
            }
        }

        // The entry is stored before execute, so a task that completes immediately still finds its
        // entry to remove.
        runningTasks.put(task.getName(), task);
        try {
            // If execute throws, the error is logged and the entry stays in the map.
            executor.execute(task);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

}
