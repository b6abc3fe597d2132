/*
 * Receives press, release and cancel notifications for a touched View.
 */
package com.torleto.platform.events;

import android.view.View;

/**
 * 视图事件监听接口
 */
public interface ViewActionListener {

  void onViewPressed(View v);

  void onViewReleased(View v);

  void onViewCancelled(View v);
}
