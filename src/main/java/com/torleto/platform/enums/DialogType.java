/*
 * Enumerates dialog button layouts, including a combined ok and cancel choice.
 */
package com.torleto.platform.enums;

public enum DialogType {

  ok,
  cancel,
  ok_cancel,
  None,
}
