/*
 * Routes integer-keyed events to registered IdEventCallback lists. Each subscription chooses
 * whether delivery happens on the posting thread, the main thread, one shared background worker,
 * or a fresh executor task. SubscriptionRegistry objects collect subscriptions; register merges
 * them into the map keyed by event id, and unregister removes matching callbacks. postWithArgs
 * wraps the arguments in a PendingPost prioritised by the subscription's channel and hands it to
 * invokeByThreadMode. The posters later call postEvent, which looks the subscription up again
 * before invoking every callback. The map is guarded by this object's lock, but callbacks run
 * outside it.
 */
package com.torleto.platform.events.piping;

import android.os.Looper;

import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 事件管理母版
 */
public class EventBus {
  public static String TAG = "EventPiping";

  /** 是否记录订阅消息的错误日志信息 */
  boolean logSubscriberErrors = true;
  /**  处理未知线程模式时候的错误 */
  boolean logUnknownThreadMode = true;
  /**  没有附加的 {@link Object} 时候的错误处理 */
  boolean logNoPendingPost = true;
  /**  消息发送异常之时候的处理 */
  boolean logSendFailures = true;
  /**
   * 已订阅的消息处理映射
   */
  private final HashMap<Integer, Subscription> subscriptions = new HashMap<Integer, Subscription>();

  private final MainThreadPoster mainPoster;
  private final BackgroundPoster backgroundPoster;
  private final AsyncPoster asyncPoster;

  private final ExecutorService executor;

  /**
   * Lazily created shared instance; volatile makes the double-checked locking in getDefault
   * publish a fully constructed bus.
   */
  static volatile EventBus defaultInstance;
  private static final EventBusBuilder defaultBuilder = new EventBusBuilder();

  /**
   * 获取一个 EventBus 实例
   *
   * @return EventBus
   */
  public static EventBus getDefault() {
    if (defaultInstance == null) {
      synchronized (EventBus.class) {
        if (defaultInstance == null) {
          defaultInstance = new EventBus();
        }
      }
    }
    return defaultInstance;
  }

  public EventBus() {
    this(defaultBuilder);
  }

  public EventBus(EventBusBuilder builder) {
    // Main-thread deliveries yield the main thread after 10 ms of work and resume in a later
    // message.
    this.mainPoster = new MainThreadPoster(this, Looper.getMainLooper(), 10);
    this.backgroundPoster = new BackgroundPoster(this);
    this.asyncPoster = new AsyncPoster(this);
    this.executor = builder.executor;

    this.logSubscriberErrors = builder.logSubscriberErrors;
    this.logUnknownThreadMode = builder.logUnknownThreadMode;
    this.logNoPendingPost = builder.logNoPendingPost;
    this.logSendFailures = builder.logSendFailures;
  }

  /**
   * 注册订阅消息
   */
  synchronized public void register(SubscriptionRegistry subscriptionRegistry) {
    boolean empty = subscriptions.isEmpty();
    for (Map.Entry<Integer, Subscription> item : subscriptionRegistry
        .getSubscriptions().entrySet()) {
      try {
        // For a key already present, only the new callback is appended; the existing Subscription
        // keeps its thread mode and channel, so a later registration cannot change them.
        if(!empty && subscriptions.containsKey(item.getKey())){
          Subscription existing =subscriptions.get(item.getKey());
          if (existing.subscriberList == null){
            existing.subscriberList = new ArrayList<IdEventCallback>(5);
          }
          existing.subscriberList.add(item.getValue().subscriber);
        }
        else{
          // A new key stores the registry's own Subscription object, with its list reset to hold
          // just its subscriber.
          Subscription sub=item.getValue();

          sub.subscriberList = new ArrayList<IdEventCallback>(5);
          sub.subscriberList
              .add(item.getValue().subscriber);

          subscriptions.put(item.getKey(), sub);
        }

      } catch (Exception e) {
        continue;
      }
    }
  }

  /**
   * 当前消息是否已经注册
   */
  synchronized public boolean isRegistered(int eventId){
    return subscriptions.containsKey(eventId);
  }

  /**
   * 移除指定消息的消息处理入口
   *
   * @param eventId
   *            消息编号
   */
  synchronized public void removeSubscription(int eventId) {
    // Drops the whole entry, including every callback registered for this id.
    if(isRegistered(eventId)){
      try{
        Subscription removed =subscriptions.remove(eventId);
      }catch(Exception ex){ }
    }
  }

  /**
   * 销毁已经注册的消息处理入口
   *
   * @param subscriptionRegistry
   *            消息处理注册映射对象
   */
  synchronized public void unregister(SubscriptionRegistry subscriptionRegistry) {
    HashMap<Integer, Subscription> subMap = subscriptionRegistry.getSubscriptions();
    if (subMap == null) {
      return;
    }
    try {
      for (Map.Entry<Integer, Subscription> item : subMap.entrySet()) {
        if (subscriptions.containsKey(item.getKey())) {
          // 先找到对应的订阅
          Subscription existing = null;
          try {
            existing = subscriptions.get(item.getKey());
            //遍历是否有相同的回调 一样的去除
            if ((existing != null) && (existing.subscriberList != null) && (existing.subscriberList.size() > 0)) {
              int size = existing.subscriberList.size();
              for (int i = 0; i < size; i++) {
                try {
                  // Callbacks are matched by hashCode and every match is removed. Stepping i and
                  // size back keeps the loop on the element that shifted into the freed slot.
                  if (existing.subscriberList.get(i).hashCode() == item.getValue().subscriber.hashCode()) {
                    existing.subscriberList.remove(i);
                    size--;
                    i--;
                  }
                } catch (Exception ex) {
                  continue;
                }
              }
            }
          } catch (Exception ex) {
          }
          // 判断处理回调是否已经空了 如果是则移除subscriptions对应的数据
          try {
            // Once a key's list is empty the key is unregistered, so isRegistered returns false
            // and posts to it are dropped.
            if ((existing != null) && (existing.getSubscriberList().size() <= 0)) {
              subscriptions.remove(item.getKey());
            }
          } catch (Exception ex) {
          }
        }
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * 发送指定的消息
   *
   * @param eventId
   *            消息code
   * @param first
   *            第一个参数
   * @return 消息处理的hashCode
   */
  public int postTo(int eventId, Object first) {
    // Example: postTo(5, x) posts to key 6881398, the key that subscribe(5, callback) registers.
    return post(hashEventId(eventId), first);
  }

  /**
   * 发送指定的消息
   *
   * @param eventId
   *            消息code
   * @param first
   *            第一个参数
   * @return 消息处理的hashCode
   */
  public int post(int eventId, Object first) {
    return postWithArgs(eventId, first, null);
  }

  /**
   * 发送消息到指定的消息处理通道
   *
   * @param eventId
   *            消息code
   * @param first
   *            第一个参数
   * @param second
   *            第二个参数
   * @return 消息处理的hashCode
   */
  public int postWithArgs(int eventId, Object first, Object second) {
    Subscription sub;
    synchronized (this) {
      sub = subscriptions.get(eventId);
    }
    if (sub != null) {
      PendingPost post = new PendingPost();
      post.setEventId(eventId);
      post.setPriority(sub.channel);
      post.setArgs(first, second);
      // Non-POSTING subscriptions pass whether the caller is on the main Looper and return the
      // subscription's hashCode. POSTING delivers inline and the method returns 0, as it also does
      // when nothing is subscribed.
      if(sub.threadMode != ThreadMode.POSTING) {
        invokeByThreadMode(post, Looper.getMainLooper() == Looper.myLooper());
        return sub.hashCode();
      }
      invokeByThreadMode(post, false);
    }
    return 0;
  }

  /**
   * 消息分发
   *
   * @param subscription
   *            待分发的订阅
   * @param p
   *            添加的PendingPost实体
   */
  void invokeSubscriber(Subscription subscription, PendingPost p) {
    if (subscription != null) {
      try {
        ArrayList<IdEventCallback> list;
        synchronized (this) {
          list = subscription.getSubscriberList();
          if (list != null) {
            // Copying under the lock lets callbacks register or unregister during delivery without
            // disturbing the loop; each callback's exception is logged and the rest still run.
            list = new ArrayList<IdEventCallback>(list);
          }
        }
        if ((list != null) && (list.size() > 0)) {
          for (IdEventCallback sub : list) {
            try {
              sub.onEvent(subscription.eventId, p.getFirstArg(), p.getSecondArg());
            } catch (Exception ex) {
              AppLogs.logException(ex);
              continue;
            }
          }
        }
      } catch (Exception ex) {
        if(logSubscriberErrors){
          AppLogs.logException(ex);
        }
      }
    }
  }

  /**
   * 根据消息缓存参数对消息进行分发
   */
  void postEvent(PendingPost pendingPost) {
    if(pendingPost != null) {
      Subscription subscription;
      synchronized (this) {
        // The subscription is looked up at delivery time, so a post queued before unregistering
        // finds nothing and is dropped.
        subscription = subscriptions.get(pendingPost.getEventId());
      }
      invokeSubscriber(subscription, pendingPost);
    }
  }

  /**
   * 通过实际情况判断执行的模式
   *
   * @param postReady
   *            指定发送的PendingPost对象
   * @param posting
   *            当前是否处于主线程
   */
  private void invokeByThreadMode(PendingPost postReady, boolean posting) {
    try {
      Subscription subscription;
      synchronized (this) {
        subscription = subscriptions.get(postReady.getEventId());
      }
      if (subscription != null) {
        switch (subscription.threadMode) {
          case POSTING:
            invokeSubscriber(subscription, postReady);
            break;
          case MAIN:
            // MAIN runs inline only when already on the main thread.
            if (posting) {
              invokeSubscriber(subscription, postReady);
            } else {
              mainPoster.enqueue(postReady);
            }
            break;
          case BACKGROUND:
            // BACKGROUND queues work only when called from the main thread; from any other thread
            // it runs inline.
            if (posting) {
              backgroundPoster.enqueue(postReady);
            } else {
              invokeSubscriber(subscription, postReady);
            }
            break;
          case ASYNC:
            // ASYNC always goes to a separate executor task, even from a background thread.
            asyncPoster.enqueue(postReady);
            break;
          default:
            if(logUnknownThreadMode) {
              AppLogs.logException(new IllegalStateException("Unknown thread mode: " + subscription.threadMode));
            }
            break;
        }
      }
    } catch (Exception e) {

    }
  }

  ExecutorService getExecutor() {
    return executor;
  }

  /**
   * 获取消息处理的Hashcode
   *
   * @param eventId
   *            消息编号
   * @return 消息的hashCode
   */
  public static int hashEventId(int eventId) {
    // Offsets a caller's id into the key space used by subscribe(int, IdEventCallback) and postTo.
    // For example, 0 maps to 6881393, and ids near Integer.MAX_VALUE wrap to negative keys, which
    // subscribe rejects.
    return 6881393 + eventId;
  }
}
