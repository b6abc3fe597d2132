/*
 * Notifies a listener when an OrderInfo is added or removed.
 */
package com.torleto.client.callback;

import com.torleto.client.model.classify.OrderInfo;

public interface SelectCallback {
    void onAdded(OrderInfo order);
    void onRemoved(OrderInfo order);
}
