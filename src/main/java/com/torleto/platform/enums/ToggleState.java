/*
 * Three states of a touch toggle: disabled, off, or on.
 */
package com.torleto.platform.enums;

/**
 * 触摸开关状态
 */
public enum ToggleState {
  DISABLE,
  OFF,
  ON
}
