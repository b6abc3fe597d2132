/*
 * Declares a single-method callback that takes a message string and a parameter string.
 */
package com.torleto.client.natives.js;

public interface JsCallback {
public void jsCallBack(String message, String param);
}
