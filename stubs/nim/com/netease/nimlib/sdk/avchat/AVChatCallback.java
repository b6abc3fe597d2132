/*
 * Stand-in for NetEase AVChat's request callback: the result of dialing, accepting, hanging up.
 */
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
