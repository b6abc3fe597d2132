/*
 * Collects subscriptions to hand to EventBus.register and unregister, at most one per key since a
 * later subscribe replaces the earlier entry.
 */
package com.torleto.platform.events.piping;

import java.util.HashMap;

/** 事件订阅注册对象 */
public class SubscriptionRegistry {
  HashMap<Integer, Subscription> subscriptions;

  /**
   * 默认构造函数
   */
  public SubscriptionRegistry() {
    subscriptions = new HashMap<Integer, Subscription>();
  }

  /**
   * 订阅带有两个回调参数的消息
   *
   * @param eventId
   *            订阅的消息编号
   * @param subscriber
   *            消息处理回调
   */
  public void subscribe(int eventId, IdEventCallback subscriber) {
    // This form hashes the id and delivers on the main thread, so matching posts must use postTo
    // or pre-hashed ids.
    subscribe(EventBus.hashEventId(eventId), ThreadMode.MAIN, subscriber);
  }

  /**
   * 订阅带回调的消息
   *
   * @param eventId
   *            准备订阅的消息编号
   * @param threadMode
   *            消息处理模式
   * @param subscriber
   *            订阅处理器
   */
  public void subscribe(int eventId, ThreadMode threadMode,
                        IdEventCallback subscriber) {
    // Non-positive keys and null callbacks are ignored; this form does not hash its id.
    if ((eventId <= 0) || (subscriber == null)) {
      return;
    }
    Subscription item = new Subscription();
    item.eventId = eventId;
    item.subscriber = subscriber;
    item.threadMode = threadMode;
    subscriptions.put(eventId, item);
  }

  /**
   * 获取已经注册的消息处理器
   *
   * @return 消息处理器映射Map
   */
  public HashMap<Integer, Subscription> getSubscriptions() {
    return subscriptions;
  }
}
