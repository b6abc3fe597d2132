/*
 * Converts any object to a DialogPick by its toString text, giving null for null or unmatched
 * input.
 */
package com.torleto.platform.enums;

public enum DialogPick {
  ok,
  cancel,
  retry, // 重试
  set, //设置
  ;

  public static DialogPick valueOfObject(Object pick) {
    if (pick == null) {
      return null;
    }
    try {
      return valueOf(pick.toString());
    } catch (Exception e) {
      return null;
    }
  }
}
