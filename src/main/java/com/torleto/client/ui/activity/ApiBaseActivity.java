/*
 * Keeps one lazily created instance of each dialog type for the activity, and tears them all down
 * when the activity finishes or is destroyed. showProgressDialog and getLoadingDialog create their
 * dialog on first use and reuse it after that. dismissDialogs dismisses and drops every non-null
 * dialog, then sets released, so only its first call does any work. finish routes through
 * finishWithCleanup(false), and onDestroy also calls dismissDialogs before marking the status
 * Killed.
 */
package com.torleto.client.ui.activity;

import android.content.res.Configuration;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ListSelectDialog;
import com.torleto.client.widget.dialog.MenuDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.enums.ActivityStatus;

import java.util.List;

/**
 * @description Activity基础类，用于加入UI资源管理。
 */
public class ApiBaseActivity extends BaseActivity {
    ToastBuilder progressDialog = null;

    PickDialog tipDialog = null;

    ProgressDialog loadingDialog = null;

    MenuDialog listDialog = null;

    ListSelectDialog confirmDialog = null;

    /**
     * Set once dismissDialogs has run, so the later call from onDestroy after finish, or the
     * reverse, does nothing.
     */
    private boolean released = false;

    /**
     * The cached ToastBuilder is reused only while its isNativeMode matches animate; on a mismatch
     * the old one is dismissed before being replaced, so two are never left showing.
     */
    public ToastBuilder showProgressDialog(Boolean animate) {
        if (progressDialog == null) {
            progressDialog = new ToastBuilder(this, animate);
        } else if (progressDialog.isNativeMode() != animate) {      // 模式不匹配，换用新的
            progressDialog.dismiss();
            progressDialog = new ToastBuilder(this, animate);
        }
        return progressDialog;
    }

    public ProgressDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        return loadingDialog;
    }

    @Override
    protected void onDestroy() {
        dismissDialogs();
        status = ActivityStatus.Killed;
        super.onDestroy();
    }

    @Override
    public void finish() {
        finishWithCleanup(false);
    }

    /**
     * When bSystem is true, dialogs are not dismissed here and only super.finish runs; finish()
     * always passes false.
     */
    public void finishWithCleanup(boolean bSystem) {
        if (!bSystem)
            dismissDialogs();
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        ScreenAdapter.init(this);
    }

    public void dismissDialogs() {
        if (released)
            return;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (listDialog != null) {
            listDialog.dismiss();
            // The list items are cleared before the reference is dropped, in addition to
            // dismissing the dialog.
            listDialog.setItems((List) null);
            listDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        released = true;
    }
}
