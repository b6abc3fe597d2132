/*
 * Notifies a listener when a TopicInfo is added or removed.
 */
package com.torleto.client.callback;

import com.torleto.client.model.item.entity.TopicInfo;

public interface ItemCallback {
    void onAdded(TopicInfo info);
    void onRemoved(TopicInfo info);
}
