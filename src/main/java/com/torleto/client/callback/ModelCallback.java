/*
 * Notifies a listener that a TopicInfo has been updated.
 */
package com.torleto.client.callback;

import com.torleto.client.model.item.entity.TopicInfo;

public interface ModelCallback {
    void onModelUpdated(TopicInfo info);
}
