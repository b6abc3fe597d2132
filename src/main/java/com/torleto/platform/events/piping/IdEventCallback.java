package com.torleto.platform.events.piping;

import java.util.EventListener;

/**
 *
 * 事件回调接口
 */
public interface IdEventCallback extends EventListener {
  /**
   * 公共的事件消息处理器
   *
   * @param msgCode
   *            消息编码
   * @param first
   *            第一个参数
   * @param second
   *            第二个参数
   */
  void onEvent(Integer msgCode, Object first, Object second);
}
