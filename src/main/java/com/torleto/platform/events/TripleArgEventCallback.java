package com.torleto.platform.events;

/**
 * 带有一个整形参数和三个对象参数的回调
 */
public interface TripleArgEventCallback {
  /**
   * 回调四个参数
   * @param code 消息code
   * @param arg1 对象参数1
   * @param arg2 对象参数2
   * @param msgObj 对象参数3
   */
  void onTripleEvent(int code, Object arg1, Object arg2, Object msgObj);
}
