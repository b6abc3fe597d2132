package com.torleto.client.task.dispatch;

import com.torleto.client.tools.task.TaskDialogLauncher;

import java.util.LinkedList;

/**
 * Shows the queued task dialogs one at a time: a dialog calls resume() when it closes, and the
 * next one in the queue is shown. A request that keeps its place survives removeStale().
 */
public class TaskDispatcher {
    static TaskDispatcher instance;

    static class Request {
        TaskDialogLauncher launcher;
        boolean keep;
    }

    private final LinkedList<Request> queue = new LinkedList<>();
    private boolean showing = false;

    public static synchronized TaskDispatcher getInstance() {
        if (instance == null) {
            instance = new TaskDispatcher();
        }
        return instance;
    }

    /** Drops the instance, so the next getInstance() starts with an empty queue. */
    public static synchronized void destroy() {
        instance = null;
    }

    /** Queues the dialog (first when atFront) and shows it at once when no dialog is open. */
    public void submit(TaskDialogLauncher launcher, boolean keep, boolean atFront) {
        Request request = new Request();
        request.launcher = launcher;
        request.keep = keep;
        synchronized (this) {
            if (atFront) {
                queue.addFirst(request);
            } else {
                queue.addLast(request);
            }
            if (showing) {
                return;
            }
        }
        resume();
    }

    /** Shows the next queued dialog, or marks the dispatcher idle when none is left. */
    public void resume() {
        Request next;
        synchronized (this) {
            next = queue.poll();
            showing = next != null;
        }
        if (next != null) {
            next.launcher.show();
        }
    }

    public synchronized void clearRequests() {
        queue.clear();
    }

    /** Drops the queued dialogs that were not asked to keep their place. */
    public synchronized void removeStale() {
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (!queue.get(i).keep) {
                queue.remove(i);
            }
        }
    }
}
