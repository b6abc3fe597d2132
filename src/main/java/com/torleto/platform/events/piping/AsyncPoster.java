/*
 * Runs each queued post on the bus executor, one executor task per enqueue, so posts can run
 * concurrently. Each task polls the highest-priority post, not necessarily the one it was
 * submitted with.
 */
package com.torleto.platform.events.piping;

import com.torleto.platform.tools.AppLogs;

class AsyncPoster implements Runnable {

  private final PendingPostQueue queue;
  private final EventBus bus;

  AsyncPoster(EventBus bus) {
    this.bus = bus;
    queue = new PendingPostQueue();
  }

  public void enqueue(PendingPost pendingPost) {
    queue.enqueue(pendingPost);
    bus.getExecutor().execute(this);
  }

  @Override
  public void run() {
    PendingPost pendingPost = queue.poll();
    if(pendingPost == null) {
      if (bus.logNoPendingPost) {
        AppLogs.logException(new IllegalStateException("No pending post available"));
      }
      return;
    }
    bus.postEvent(pendingPost);
  }
}
