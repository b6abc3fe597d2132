/*
 * Implements every IUiListener callback as a no-op, so listeners in this package override only the
 * callbacks they need.
 */
package com.torleto.client.platform.share;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UiListenerAdapter implements IUiListener {
    @Override
    public void onComplete(Object o) {

    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {

    }
}
