package com.torleto.platform.enums;

/** 聊天类型枚举 */
public enum CallChatTypeEnum {
  /** 未识别 */
  UNKNOWN(-1),
  /** 音频聊天 */
  AUDIO(1),
  /** 视频聊天 */
  VIDEO(2);

  private int value;
  CallChatTypeEnum(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * This overloads rather than overrides Object.equals, so collections still compare by identity.
   */
  public boolean equals(CallChatTypeEnum ccte) {
    return this.value == ccte.value;
  }

  /**
   * 根据通道类型值 解析返回对应的聊天类型枚举
   *
   * @param value 值
   * @return 聊天类型枚举
   */
  public static CallChatTypeEnum typeOfValue(int value) {
    for (CallChatTypeEnum ccte : values()) {
      if (ccte.getValue() == value) {
        return ccte;
      }
    }
    // Any value with no matching constant maps to UNKNOWN, never null.
    return UNKNOWN; // default value
  }
}
