/*
 * Thread-safe priority queue of pending posts, smallest priority value first; posts with equal
 * priority come out in no guaranteed order.
 */
package com.torleto.platform.events.piping;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * 事件请求的待处理对象队列
 */
final class PendingPostQueue {
  PriorityQueue<PendingPost> queue;

  public PendingPostQueue() {
    queue = new PriorityQueue<>(30, new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return comparePendingPosts((PendingPost) o1, (PendingPost) o2);
      }

      public int comparePendingPosts(PendingPost pendingPost,
                                     PendingPost pendingPost2) {
        return (pendingPost.getPriority() < pendingPost2.getPriority()) ? -1 : (pendingPost.getPriority() > pendingPost2.getPriority()) ? 1 : 0;
      }
    });
  }

  synchronized void enqueue(PendingPost pendingPost) {
    if (pendingPost == null) {
      return;
    }
    queue.offer(pendingPost);
    // Wakes any worker blocked in pollWithTimeout.
    notifyAll();
  }

  synchronized PendingPost poll() {
    return queue.poll();
  }

  synchronized PendingPost pollWithTimeout(int maxMillisToWait) throws InterruptedException {
    if(queue.isEmpty()) {
      // Waits at most the given time, released early by enqueue, and gives up the lock meanwhile;
      // a queue still empty afterwards yields null.
      wait(maxMillisToWait);
    }
    return poll();
  }
}
