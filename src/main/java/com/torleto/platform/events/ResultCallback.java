/*
 * Reports completion of an operation as a success flag plus arbitrary data.
 */
package com.torleto.platform.events;

public interface ResultCallback {
  void onResult(boolean success, Object data);
}
