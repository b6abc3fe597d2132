/*
 * Delivers EventMessages to a callback, either synchronously on the caller's thread or, in async
 * mode, on a fresh worker thread and then optionally on the thread that owns its Handler. Pending
 * messages live in two LIFO stacks: a main one for callback and a deferred one for
 * deferredCallback. In a typical async round trip, dispatchDeferred pops a deferred message on a
 * worker thread. With no deferred callback set, defaultCallback pushes that message onto the main
 * stack and sets dispatching, so dispatch routes it through the Handler to callback with sticky
 * true. The Handler must exist on a Looper thread before that step.
 */
package com.torleto.platform.events;

import android.os.Handler;
import android.os.Message;

import com.torleto.platform.tools.AppLogs;

import java.util.Stack;

public class EventDispatcher {
  /** 消息处理回调 */
  protected EventCallback callback;
  /** 队列信息 */
  protected Stack<EventMessage> events = null;

  /** 这是一个延迟的事件处理对列，只有在需要的时候才会使用到 */
  protected Stack<EventMessage> deferredEvents = null;
  /** 延迟的事件处理器的信息 */
  private EventCallback deferredCallback;

  /**
   * Handler message code: 0 when synchronous, this object's hashCode when async; handleMessage
   * ignores other codes.
   */
  protected int messageWhat = 0;
  boolean sync = false;
  boolean handled = false;
  Thread dispatchThread = null;
  int threadPriority = 9;
  /** 当前消息是否处于分发状态 */
  public boolean dispatching = false;

  Handler handler = null;

  /**
   * Fallback deferred handler: marks the dispatcher as dispatching, moves the message to the main
   * stack and dispatches, which therefore goes through the Handler rather than a new thread.
   */
  EventCallback defaultCallback = new EventCallback() {
    @Override
    public void onEvent(EventMessage message) {
      dispatching = true;
      enqueue(message);
      dispatch();
    }
  };

  /**
   * 指定为异步调用形式
   *
   * @param sync
   *            是否同步
   */
  public EventDispatcher(Boolean sync) {
    this.sync = sync;
    if (!sync) {
      messageWhat = hashCode();
    }
  }

  /**
   * 创建一个异步调用的消息调度器
   */
  public EventDispatcher() {
    this(false);
  }

  /**
   * 待处理消息压栈
   *
   * @param message
   *            待处理消息
   */
  public void enqueue(EventMessage message) {
    enqueue(message, false);
  }

  /**
   * 待处理消息压栈
   *
   * @param message
   *            待处理消息
   * @param clear
   *            是否需要清空消息队列
   */
  public void enqueue(EventMessage message, boolean clear) {
    // Clearing happens before the null check, so enqueue(null, true) just empties the stack.
    if (clear && events != null) {
      events.clear();
    }
    if (message == null) {
      return;
    }
    if (events == null) {
      events = new Stack<EventMessage>();
    }
    // An equal message already queued is moved to the top rather than duplicated; with clear set
    // the stack is already empty.
    if (!clear && events.contains(message)) {
      events.remove(message);
    }
    events.push(message);
  }

  /**
   * 将一个特殊的消息压栈到延迟的事件处理栈中
   *
   * @param message
   *            特殊的消息处理对象
   */
  public void enqueueDeferred(EventMessage message) {
    enqueueDeferred(message, false);
  }

  /**
   * 将一个特殊的消息压栈到延迟的事件处理栈中
   *
   * @param message
   *            特殊的消息处理对象
   * @param clear
   *            是否清空栈
   */
  public void enqueueDeferred(EventMessage message, boolean clear) {
    if (clear && deferredEvents != null) {
      deferredEvents.clear();
    }
    if (message == null) {
      return;
    }
    if (deferredEvents == null) {
      deferredEvents = new Stack<EventMessage>();
    }
    if (!clear && deferredEvents.contains(message)) {
      deferredEvents.remove(message);
    }
    deferredEvents.push(message);
  }

  /**
   * 设置延迟消息处理回调
   *
   * @param callback
   *            消息处理回调
   */
  public void setCallback(EventCallback callback) {
    // Sets only the deferred callback; callback itself is left unchanged.
    setDeferredCallback(callback, null);
  }

  /**
   * 设置消息处理回调 - 延迟回调需要以手工配置
   *
   * @param callback
   *            指定的消息处理器
   * @param deferredCallback
   *            指定的延迟消息处理回调
   */
  public void setCallbacks(EventCallback callback,
                           EventCallback deferredCallback) {
    // Passing a null message queues nothing, so each setter only stores its callback.
    setCallback(callback, (EventMessage) null);
    setDeferredCallback(deferredCallback, null);
  }

  /**
   * 设置消息的回调方法
   *
   * @param callback
   *            处理回调
   * @param message
   *            具体的消息处理对象
   */
  public void setCallback(EventCallback callback, EventMessage message) {
    this.callback = callback;
    enqueue(message);
  }

  /**
   * 设置消息的回调方法 - 需要手动调用dispatchDeferred启动消息的处理
   *
   * @param callback
   *            处理回调
   * @param message
   *            具体的消息处理对象
   */
  public void setDeferredCallback(EventCallback callback, EventMessage message) {
    this.deferredCallback = callback;
    enqueueDeferred(message);
  }

  /**
   * 处理Handler 确保在调用message前创建Handler对象
   */
  public void ensureHandler(){
    if(handler==null){
      createHandler();
    }
  }

  private EventMessage popEvent() {
    if (events == null || events.isEmpty()) {
      return null;
    }
    return events.pop();
  }

  private EventMessage popDeferredEvent() {
    if (deferredEvents == null || deferredEvents.isEmpty()) {
      return null;
    }
    return deferredEvents.pop();
  }

  /**
   * 分发到handler 或 新的线程 进行处理
   */
  public void dispatch() {
    // Synchronous mode calls callback on the current thread with the top message, which is null
    // when the stack is empty.
    if (sync) {
      if (callback != null) {
        callback.onEvent(popEvent());
      }
      dispatching = false;
    } else {
      if (dispatching) {
        sendToHandler();
      } else {
        ensureHandler();
        if (dispatchThread != null
            && dispatchThread.getState() == Thread.State.RUNNABLE) {
          dispatchThread = null;
        }
        // Each dispatch starts a new thread; an empty stack yields a blank EventMessage, so
        // callback never receives null here.
        dispatchThread = new Thread() {
          @Override
          public void run() {
            if (callback != null) {
              EventMessage message = popEvent();
              if (message == null) {
                message = new EventMessage();
              }
              message.sticky = false;
              message.setTarget(EventDispatcher.this);
              callback.onEvent(message);
            }
          }
        };
        dispatchThread.setPriority(threadPriority);
        dispatchThread.start();
      }
    }
  }

  /**
   * 发送到Handler进行处理
   */
  public void sendToHandler() {
    // When handled is set, one send is skipped. Removing pending messages with the same code first
    // collapses repeated requests into a single Handler call. Without a Handler nothing is sent.
    if (!handled) {
      ensureHandler();
      if (handler != null) {
        handler.removeMessages(messageWhat);
        Message msg = new Message();
        msg.what = messageWhat;
        handler.sendMessage(msg);
      }
    }

    // Both flags reset whether or not a message was sent, so the next dispatch starts a new thread
    // again.
    handled = false;
    dispatching = false;
  }

  /**
   * 处理延迟的消息处理器进行消息分发
   */
  public void dispatchDeferred() {
    handled = false;
    ensureHandler();
    // Without a deferred callback, defaultCallback forwards the deferred message to callback via
    // the Handler.
    if (deferredCallback == null) {
      deferredCallback = defaultCallback;
    }
    if (dispatchThread != null
        && dispatchThread.getState() == Thread.State.RUNNABLE) {
      dispatchThread = null;
    }
    dispatchThread = new Thread() {
      @Override
      public void run() {
        if (deferredCallback != null) {
          EventMessage message=popDeferredEvent();
          if(message==null){
            message=new EventMessage();
          }
          message.sticky = false;
          message.setTarget(EventDispatcher.this);
          deferredCallback.onEvent(message);
        }
      }
    };
    dispatchThread.setPriority(threadPriority);
    dispatchThread.start();
  }

  /**
   * 创建消息处理器
   */
  private void createHandler() {
    try {
      // The no-argument Handler binds to the creating thread's Looper; on a thread without one the
      // constructor throws, the exception is logged and handler stays null.
      handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          if ((msg.what == messageWhat) && (callback != null)) {
            EventMessage message = popEvent();
            if (message == null) {
              message = new EventMessage();
            }
            message.sticky = true;
            message.setTarget(EventDispatcher.this);
            callback.onEvent(message);
          }
        }
      };
    } catch (Exception e) {
      AppLogs.logException(e);
    }
  }
}
