/*
 * One event id's delivery settings. When registered on the bus, subscriberList holds every
 * callback for that id and subscriber holds only the first registrant.
 */
package com.torleto.platform.events.piping;

import java.util.ArrayList;

/** 订阅事件 */
public class Subscription {
  /** 所在的通道  数据越小  优先级越高 */
  public int channel = 0;
  /** 待订阅消息的key值 */
  public int eventId = -1;
  /** 发送消息的模式 */
  public ThreadMode threadMode = ThreadMode.POSTING;
  /** 订阅的接收方 */
  public IdEventCallback subscriber = null;
  protected ArrayList<IdEventCallback> subscriberList = null;

  protected ArrayList<IdEventCallback> getSubscriberList() {
    return subscriberList;
  }
}
