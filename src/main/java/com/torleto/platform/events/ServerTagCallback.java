package com.torleto.platform.events;

import com.torleto.client.tools.TextTagContext.ServerTag;

/**
 * 服务器消息回调
 */
public interface ServerTagCallback {
  /**
   * @param serverTag  服务器数据信息
   * @param result 是否成功返回结果
   * @param msgObj 发送的消息内容
   */
  void onServerTagResult(ServerTag serverTag, boolean result, Object msgObj);
}
