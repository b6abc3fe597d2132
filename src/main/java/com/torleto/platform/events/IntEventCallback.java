package com.torleto.platform.events;

/**
 * 整形参数和对象参数的回调
 */
public interface IntEventCallback {
  /**
   * 整形参数回调
   *
   * @param code
   *            事件编号
   * @param msgObj
   *            对象参数
   */
  void onIntEvent(int code, Object msgObj);
}
