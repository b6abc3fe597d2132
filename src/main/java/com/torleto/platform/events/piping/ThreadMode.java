package com.torleto.platform.events.piping;

/**
 * 每个异步处理的消息 模式
 */
public enum ThreadMode {
  /**
   * 直接处理
   */
  POSTING,

  /**
   * 主线程中处理
   */
  MAIN,

  /**
   * 在后台线程进行处理
   */
  BACKGROUND,

  /**
   * 在新的线程里面进行消息的处理
   */
  ASYNC
}
