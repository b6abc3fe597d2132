/*
 * Delivers queued posts on the main thread through Handler messages, batching as many as fit
 * within maxMillisPerRun before yielding. enqueue sends a message only when no pass is pending,
 * tracked by handlerActive under this object's lock, so a burst of posts shares one message.
 */
package com.torleto.platform.events.piping;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.torleto.platform.tools.AppLogs;

/**
 * 在主线程中执行的一个消息Handler执行者
 */
final class MainThreadPoster extends Handler {

  /** 待处理的消息队列 */
  private final PendingPostQueue queue;
  /** 每次允许处理 {@link PendingPost}的毫秒数 */
  private final int maxMillisPerRun;
  /** 回调管理 */
  private final EventBus bus;
  /** 是否需要处理消息 */
  private boolean handlerActive;

  /**
   * 构造
   *
   * @param bus
   *            消息管理
   * @param looper
   *            循环对象
   * @param maxMillisPerRun
   *            一次处理耗时
   */
  MainThreadPoster(EventBus bus, Looper looper, int maxMillisPerRun) {
    super(looper); // 主线程
    this.bus = bus;
    this.maxMillisPerRun = maxMillisPerRun;
    queue = new PendingPostQueue();
  }

  void enqueue(PendingPost pendingPost) {
    synchronized (this) {
      queue.enqueue(pendingPost);
      if (!handlerActive) {
        handlerActive = true;
        if (!sendMessage(obtainMessage())) {
          if (bus.logSendFailures) {
            AppLogs.logWithTag("Event", "Could not send handler message");
          }
        }
      }
    }
  }

  @Override
  public void handleMessage(Message message) {
    boolean rescheduled = false;
    try {
      long started = SystemClock.uptimeMillis();
      while (true) {
        PendingPost pendingPost = queue.poll();
        if (pendingPost == null) {
          // Re-checking under the lock that enqueue uses ensures a post added concurrently is
          // either seen here or finds handlerActive false and sends a new message.
          synchronized (this) {
            // Check again, this time in synchronized
            pendingPost = queue.poll();
            if (pendingPost == null) {
              handlerActive = false;
              return;
            }
          }
        }
        bus.postEvent(pendingPost);
        long timeInMethod = SystemClock.uptimeMillis() - started;
        // Example with the bus's 10 ms budget: if posts take 4 ms each, the pass stops after the
        // third (12 ms), and a fresh message continues the rest later so other main-thread work
        // can run.
        if (timeInMethod >= maxMillisPerRun) {
          if (!sendMessage(obtainMessage())) {
            if (bus.logSendFailures) {
              AppLogs.logWithTag("Event", "Could not send handler message");
            }
          }
          rescheduled = true;
          return;
        }
      }
    } finally {
      // Stays true only when another pass was scheduled.
      handlerActive = rescheduled;
    }
  }
}
