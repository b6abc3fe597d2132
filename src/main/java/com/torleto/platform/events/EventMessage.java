/*
 * Carries one event's payload through EventDispatcher: three untyped argument slots, a success
 * flag, an ApiResponse and the dispatcher that delivered it. The dispatcher sets sticky to true
 * when the message reaches the callback through its Handler, and to false when it arrives on a
 * worker thread.
 */
package com.torleto.platform.events;

import com.torleto.client.api.ApiResponse;

/** 消息事件对象 */
public class EventMessage {
  private int type = 0;
  private Object target = null;
  private boolean success = false;
  private ApiResponse client = null;
  /** 是否是发送至UI线程的消息 */
  public boolean sticky = false;
  private Object first;
  private Object second;
  private Object third;

  public EventMessage(int type, Object first, Object second, Object third) {
    this.type = type;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public EventMessage(Object message) {
    this(0, message, null, null);
  }

  /**
   * Delegates to the two-argument constructor, so every slot starts null and type is 0.
   */
  public EventMessage() {
    this(null, null);
  }

  public EventMessage(Object message, Object result) {
    this(0, message, result, null);
  }

  public EventMessage(Object message, Object result, Object totalResult) {
    this(0, message, result, totalResult);
  }

  public Object getFirst() {
    return this.first;
  }

  public Object getSecond() {
    return this.second;
  }

  public Object getThird() {
    return this.third;
  }

  public ApiResponse getClient() {
    return this.client;
  }

  public boolean isSuccess() {
    return this.success;
  }

  public void setSecond(Object result) {
    this.second = result;
  }

  public void setFirst(Object message) {
    this.first = message;
  }


  public void setThird(Object totalResult) {
    this.third = totalResult;
  }

  public void setClient(ApiResponse client) {
    this.client = client;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public void setTarget(Object target) {
    this.target = target;
  }

  /**
   * Returns target only when its runtime class is exactly EventDispatcher, compared by name; a
   * subclass instance or any other target yields null.
   */
  public EventDispatcher getDispatcher() {
    if (this.target != null
            && EventDispatcher.class.getName().equals(
            this.target.getClass().getName())) {
      return (EventDispatcher) target;
    }
    return null;
  }
}
