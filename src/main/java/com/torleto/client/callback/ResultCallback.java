/*
 * Reports a yes or no outcome together with its TopicInfo.
 */
package com.torleto.client.callback;

import com.torleto.client.model.item.entity.TopicInfo;

public interface ResultCallback {
    void onResult(boolean yes, TopicInfo topic);
}
