/*
 * Mutable carrier for one queued delivery: the event id used to look up the subscription, a
 * priority copied from its channel, and the two arguments passed to each callback.
 */
package com.torleto.platform.events.piping;

/**
 * 事件消息的待处理对象
 */
final class PendingPost {
  /**
   * 待处理的数据结构
   */
  Object firstArg;
  Object secondArg;

  /**
   * 待处理的通道
   */
  int priority = 0;
  /**
   * 消息编号
   */
  int eventId = -1;



  public Object getFirstArg() {
    return firstArg;
  }

  public Object getSecondArg() {
    return secondArg;
  }

  public int getPriority() {
    return priority;
  }

  public int getEventId() {
    return eventId;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void setEventId(int eventId) {
    this.eventId = eventId;
  }

  public void setArgs(Object firstArg, Object secondArg) {
    this.firstArg = firstArg;
    this.secondArg = secondArg;
  }
}
