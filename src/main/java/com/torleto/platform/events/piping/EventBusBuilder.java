/*
 * Holds the defaults an EventBus copies at construction: all four log flags on and one cached
 * thread pool shared by every builder.
 */
package com.torleto.platform.events.piping;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 事件管理类的构建工具
 */
public class EventBusBuilder {

  private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

  boolean logSubscriberErrors = true;
  boolean logUnknownThreadMode = true;
  boolean logNoPendingPost = true;
  boolean logSendFailures = true;
  ExecutorService executor = DEFAULT_EXECUTOR;

  EventBusBuilder() {
  }
}
