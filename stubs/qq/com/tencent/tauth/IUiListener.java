/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry): the callback of a sign-in or share.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
