/*
 * Listener receiving an EventMessage; EventDispatcher invokes it on each dispatch.
 */
package com.torleto.platform.events;

import java.util.EventListener;

public interface EventCallback extends EventListener {
  void onEvent(EventMessage message);
}
