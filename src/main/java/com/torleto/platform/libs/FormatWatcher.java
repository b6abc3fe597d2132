package com.torleto.platform.libs;

import android.text.TextWatcher;

/**
 * 动态给字符串插入分隔符
 */
public interface FormatWatcher extends TextWatcher {
}
