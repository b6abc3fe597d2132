package com.torleto.platform.enums;

/**
 * Constant names are used as spelled, so valueOf needs these exact strings.
 */
public enum ActivityStatus {
  Runing, //运行
  Paused, //挂起
  Stoped, //停止
  Finish, //结束
  Killed, //被杀掉
  Create, //创建
  Hidden  //看不到
}
