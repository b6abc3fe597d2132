/*
 * Gives screen presenters wait, confirmation and progress dialogs that are created on first use
 * and cached. Each getter builds its dialog with the presenter's context the first time and
 * returns the same instance afterwards. setLoading drives the non-native wait dialog.
 * releaseDialogs dismisses and drops every cached dialog and runs at most once.
 */
package com.torleto.client.ui.base;

import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.widget.dialog.MenuDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.ui.SuperActivity;

import java.util.List;

public abstract class BaseDialogPresenter extends BaseUiView {

    ToastBuilder waitDialog = null;
    PickDialog confirmDialog = null;
    ProgressDialog progressDialog = null;
    MenuDialog pickerDialog = null;

    private boolean released = false;

    public BaseDialogPresenter(SuperActivity activity) {
        super(activity);
    }

    /**
     * The cached wait dialog is kept only while its mode matches the request. On a mismatch the
     * old one is dismissed before its replacement is built, so it is not left showing.
     */
    public ToastBuilder obtainWaitDialog(Boolean isNative) {
        if (waitDialog == null) {
            waitDialog = new ToastBuilder(getContext(), isNative);
        } else if (waitDialog.isNativeMode() != isNative) {
            waitDialog.dismiss();
            waitDialog = new ToastBuilder(getContext(), isNative);
        }
        return waitDialog;
    }


    public PickDialog getConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new PickDialog(getContext());
            confirmDialog.setCloseOnPick(false);
        }
        return confirmDialog;
    }


    public ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        return progressDialog;
    }


    public void setLoading(boolean ing) {
        if (ing) {
            // All three calls get one instance: the first may create it, and the next two find the
            // mode already matching.
            obtainWaitDialog(false).setIconType(DialogsIco.LoadIng);
            obtainWaitDialog(false).setText3("");
            obtainWaitDialog(false).showForSeconds(0);
        } else {
            obtainWaitDialog(false).dismiss();
        }
    }

    @Override
    public void onDestroy() {
        releaseDialogs();
        super.onDestroy();
    }

    public void releaseDialogs() {
        // Makes release run at most once; later calls return at once.
        if (this.released) {
            return;
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog.setItems((List) null);
            pickerDialog = null;
        }
        this.released = true;
    }

}
