/*
 * Base for tasks whose name joins a key with the inherited tag; TaskManager tracks tasks by that
 * name.
 */
package com.torleto.client.task;

import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.task.Task;

public abstract class KeyedTask extends Task {
    private EventBus taskListener = null;
    private String taskKey = "";

    public String getTaskKey() {
        return taskKey;
    }

    @Override
    public String getName() {
        // Unless getTaskKey is overridden, the key is "" and the name equals tag.
        return getTaskKey() + tag;
    }
}
