/*
 * Delivers posts one after another on a single executor task. enqueue starts a worker only when
 * none is active, and the worker drains the priority queue, waiting up to a second for more before
 * exiting.
 */
package com.torleto.platform.events.piping;

import com.torleto.platform.tools.AppLogs;

/**
 * 后台线程消息处理器
 */
final class BackgroundPoster implements Runnable {

  private final PendingPostQueue queue;
  private final EventBus bus;

  private volatile boolean active;

  BackgroundPoster(EventBus bus) {
    this.bus = bus;
    queue = new PendingPostQueue();
  }

  public void enqueue(PendingPost pendingPost) {
    synchronized (this) {
      queue.enqueue(pendingPost);
      if (!active) {
        active = true;
        bus.getExecutor().execute(this);
      }
    }
  }

  @Override
  public void run() {
    try {
      try {
        while (true) {
          PendingPost pendingPost = queue.pollWithTimeout(1000);
          if (pendingPost == null) {
            // Re-polling under the lock that enqueue holds means a post added just after the timed
            // poll is either seen here or starts a new worker, never left stranded.
            synchronized (this) {
              // Check again, this time in synchronized
              pendingPost = queue.poll();
              if (pendingPost == null) {
                active = false;
                return;
              }
            }
          }
          bus.postEvent(pendingPost);
        }
      } catch (InterruptedException e) {
        if(bus.logNoPendingPost) {
          AppLogs.logWithTagAndThrowable("Event", Thread.currentThread().getName() + " was interruppted", e);
        }
      }
    } finally {
      active = false;
    }
  }

}
