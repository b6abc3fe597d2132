/*
 * Lets a user change the password by entering the old password, the new password twice and a
 * six-character verification code. Tapping send code runs validateInputs, shows codeDialog and has
 * VerificationCodeHelper refresh an image code; helper event 1 closes that dialog. Tapping submit
 * hides the keyboard and runs validateWithCode, which repeats those checks and adds the code
 * length. When the network is ready, it disables the button and starts resultListener on a
 * dispatcher. The first stage of that listener builds pwdUpdateParam and calls
 * UserApi.changePassword, and the second stage shows the outcome. destroy cancels whichever
 * progress dialogs exist.
 */
package com.torleto.client.ui.safety2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.model.param.RegisterInfo;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.widget.PwdEditText;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.VerificationCodeHelper;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

public class PwdUpdatePage extends BaseDialogPresenter {
    VerificationCodeSender utils;
    ProgressDialog pwdDialog, codeDialog;
    VerificationCodeHelper codeSender;

    private PwdEditText oldPwdEdit, newPwdEdit, confirmPwdEdit;
    private EditText codeEdit;
    private TextView sendCodeButton;
    private TextView forgetPwdView;
    private TextView submitButton;

    /**
     * This one object is refilled from the input fields on each submit, inside the worker stage of
     * resultListener.
     */
    private RegisterInfo pwdUpdateParam = new RegisterInfo();

    /**
     * Passed as both callbacks. The non-sticky stage reads the fields and sends the request, and
     * the sticky stage handles the result that was queued there.
     */
    private EventCallback resultListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage event) {
            if (!event.sticky) {
                pwdUpdateParam.currentData = UserInfoDao.getCurrentData3();
                pwdUpdateParam.nickname = UserSession.nickname;
                // The fields are read here and not in onSubmit, so this stage sends whatever the
                // fields hold when it runs.
                pwdUpdateParam.oldPassword = oldPwdEdit.getEditText();
                pwdUpdateParam.newPassword = newPwdEdit.getEditText();
                pwdUpdateParam.verifyCode = codeEdit.getText().toString().trim();
                EventMessage message = UserApi.changePassword(pwdUpdateParam);
                event.getDispatcher().enqueue(message);
                event.getDispatcher().sendToHandler();
            } else {
                // pwdDialog was shown in requestPwdUpdate before the dispatcher started, so it
                // exists here. On failure the button is re-enabled for another try, and on success
                // the page closes after the tip.
                pwdDialog.cancel();
                if (event.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                    submitButton.setEnabled(true);
                } else if (event.getFirst().equals(true)) {
                    DialogHelper.showTip(getBaseActivity(), event.getSecond().toString());
                    getBaseActivity().finish();
                }
            }
        }
    };

    public PwdUpdatePage(SuperActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object obj) {
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_safety_pwd_update);
        utils = new VerificationCodeSender();

        findViews();
        initCodeSender();
        setClickListeners();
    }

    private void findViews() {
        oldPwdEdit = (PwdEditText) findView(R.id.safety_update_pwd_1);
        // Each field gets input type 2, its hint and an edit length of 20, while both validators
        // reject more than 16 characters.
        oldPwdEdit.setInputType(2);
        oldPwdEdit.setEditHint(R.string.safety_pwd_old_hint);
        oldPwdEdit.setEditLength(20);

        newPwdEdit = (PwdEditText) findView(R.id.safety_update_pwd_2);
        newPwdEdit.setInputType(2);
        newPwdEdit.setEditHint(R.string.safety_pwd_new_hint);
        newPwdEdit.setEditLength(20);

        confirmPwdEdit = (PwdEditText) findView(R.id.safety_update_pwd_3);
        confirmPwdEdit.setInputType(2);
        confirmPwdEdit.setEditHint(R.string.safety_pwd_new_confirm_hint);
        confirmPwdEdit.setEditLength(20);

        codeEdit = (EditText) findView(R.id.safety_update_pwd_4);
        sendCodeButton = (TextView) findView(R.id.send_verification_code);
        submitButton = (TextView) findView(R.id.dialogs_btn_ok);
        forgetPwdView = (TextView) findView(R.id.sys_login_fored_pwd);
        // The forgot-password link shows only when visibleFlag is set. The same flag skips the
        // old-password match in both validators.
        if (UserSession.visibleFlag) {
            forgetPwdView.setVisibility(View.VISIBLE);
        }
    }

    private void initCodeSender() {
        // The helper drives sendCodeButton for the uppwd code type. Its result event 1 closes the
        // progress dialog that the click handler opened.
        codeSender = new VerificationCodeHelper(getBaseActivity(), sendCodeButton, VerificationCodeModelEnum.uppwd);
        codeSender.setResultListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(int event, Object object, Object object2, Object object3) {
                if (event == 1) {
                    codeDialog.cancel();
                }
            }
        });
    }

    private void setClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;

                    case R.id.send_verification_code:
                        // A code is requested only after the password fields pass validation.
                        // showCodeDialog runs before refreshImageCode, so codeDialog exists by the
                        // time event 1 can close it.
                        if (validateInputs()){
                            showCodeDialog();
                            codeSender.refreshImageCode();
                        }
                        break;

                    case R.id.sys_login_fored_pwd:
                        ViewNavigator.getInstance().startView(ViewType.VGetPwd, getBaseActivity(), null);
                        break;

                    case R.id.dialogs_btn_ok:
                        onSubmit();
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        sendCodeButton.setOnClickListener(clickListener);
        forgetPwdView.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

    private void onSubmit() {
        InputMethodManager imm = (InputMethodManager) getSystemService2(Context.INPUT_METHOD_SERVICE);
        View v = getBaseActivity().getCurrentFocus();
        // Hiding the keyboard needs the focused view's window token. With no focused view, this
        // step is skipped.
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // validateWithCode shows its own tip on failure. When the network is not ready, this
        // method shows no tip and the button stays enabled.
        if (validateWithCode() && NetworkState.isNetworkReady()) {
            // The disabled button blocks a second request until resultListener re-enables it after
            // a failure.
            submitButton.setEnabled(false);
            requestPwdUpdate();
        }
    }

    boolean validateWithCode() {
        String oldPwd = oldPwdEdit.getEditText();
        String newPwd = newPwdEdit.getEditText();
        String confirmPwd = confirmPwdEdit.getEditText();
        String codeString = codeEdit.getText().toString().trim();
        // Checks stop at the first failure; each shows a tip, focuses the failing field and moves
        // the cursor to its end. The old password must be 6 to 16 characters, so 5 or 17
        // characters fail.
        if (oldPwd.length() < 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_old_pwd_error);
            oldPwdEdit.requestFocus();
            oldPwdEdit.setSelection(oldPwdEdit.getEditText().length());
            return false;
        }

        if(oldPwd.length() > 16){
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_old_pwd_error);
            oldPwdEdit.requestFocus();
            oldPwdEdit.setSelection(oldPwdEdit.getEditText().length());
            return false;
        }

        if(!UserSession.visibleFlag) {
            // When visibleFlag is false, the old password must also equal the value held in
            // UserSession.avatarUrl.
            if (!oldPwd.equals(UserSession.avatarUrl)) {
                DialogHelper.showTipById(getBaseActivity(), R.string.user_login_old_pwd_error);
                oldPwdEdit.requestFocus();
                oldPwdEdit.setSelection(oldPwdEdit.getEditText().length());
                return false;
            }
        }

        // Only an upper limit of 16 is applied to the new password here. Any other rule comes from
        // the two checks below.
        if (newPwd.length() > 16){
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_new_pwd_error);
            newPwdEdit.requestFocus();
            newPwdEdit.setSelection(newPwdEdit.getEditText().length());
            return false;
        }

        // UiUtils.toBoolean is checked before isStrongPassword, so input it accepts gets the
        // user_reg_input_pwd_is_num tip instead of the general one.
        if(UiUtils.toBoolean(newPwd)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_is_num);
            newPwdEdit.requestFocus();
            newPwdEdit.setSelection(newPwdEdit.getEditText().length());
            return false;
        }else if(!(Validator.isStrongPassword(newPwd))){
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_tip);
            newPwdEdit.requestFocus();
            newPwdEdit.setSelection(newPwdEdit.getEditText().length());
            return false;
        }

        if (!newPwd.equals(confirmPwd)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.double_pwd_nequal);
            confirmPwdEdit.requestFocus();
            confirmPwdEdit.setSelection(confirmPwdEdit.getEditText().length());
            return false;
        }

        // The trimmed code must be exactly 6 characters. For example, " 12345 " trims to 5 and
        // fails. Its content is not checked here.
        if (codeString.length() != 6){
            DialogHelper.showTip(getBaseActivity(), UiUtils.formatString(R.string.user_inpt_verification_code_tip_num, new Object[]{}));
            codeEdit.requestFocus();
            codeEdit.setSelection(codeEdit.getText().length());
            return false;
        }

        return true;
    }

    /**
     * Runs the same checks as validateWithCode, minus the code, before a code is requested. A rule
     * changed in one method must be changed in the other to keep both steps in line.
     */
    boolean validateInputs() {
        String oldPwd = oldPwdEdit.getEditText();
        String newPwd = newPwdEdit.getEditText();
        String confirmPwd = confirmPwdEdit.getEditText();
        if (oldPwd.length() < 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_old_pwd_error);
            oldPwdEdit.requestFocus();
            oldPwdEdit.setSelection(oldPwdEdit.getEditText().length());
            return false;
        }

        if(oldPwd.length() > 16){
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_old_pwd_error);
            oldPwdEdit.requestFocus();
            oldPwdEdit.setSelection(oldPwdEdit.getEditText().length());
            return false;
        }

        if(!UserSession.visibleFlag) {
            if (!oldPwd.equals(UserSession.avatarUrl)) {
                DialogHelper.showTipById(getBaseActivity(), R.string.user_login_old_pwd_error);
                oldPwdEdit.requestFocus();
                oldPwdEdit.setSelection(oldPwdEdit.getEditText().length());
                return false;
            }
        }

        if (newPwd.length() > 16){
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_new_pwd_error);
            newPwdEdit.requestFocus();
            newPwdEdit.setSelection(newPwdEdit.getEditText().length());
            return false;
        }

        if(UiUtils.toBoolean(newPwd)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_is_num);
            newPwdEdit.requestFocus();
            newPwdEdit.setSelection(newPwdEdit.getEditText().length());
            return false;
        }else if(!(Validator.isStrongPassword(newPwd))){
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_tip);
            newPwdEdit.requestFocus();
            newPwdEdit.setSelection(newPwdEdit.getEditText().length());
            return false;
        }

        if (!newPwd.equals(confirmPwd)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.double_pwd_nequal);
            confirmPwdEdit.requestFocus();
            confirmPwdEdit.setSelection(confirmPwdEdit.getEditText().length());
            return false;
        }

        return true;
    }

    void requestPwdUpdate() {
        // The dialog is shown before the dispatcher starts, because resultListener cancels it when
        // the result arrives.
        showPwdDialog();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(resultListener, resultListener);
        dispatcher.dispatchDeferred();
    }

    private void showPwdDialog() {
        // Both progress dialogs are created once through getProgressDialog and reused. They are
        // cancelable, and nothing here stops the request when one is dismissed.
        if(pwdDialog == null) {
            pwdDialog = getProgressDialog();
            pwdDialog.setTitle(R.string.forget_pwd_ing);
            pwdDialog.setCancelable(true);
        }
        pwdDialog.show();
    }

    private void showCodeDialog() {
        if(codeDialog == null) {
            codeDialog = getProgressDialog();
            codeDialog.setTitle(R.string.public_obtain);
            codeDialog.setCancelable(true);
        }
        codeDialog.show();
    }

    @Override
    public void destroy() {
        // Both dialogs are created lazily, so each is cancelled only if it was ever built.
        if(pwdDialog != null) {
            pwdDialog.cancel();
        }
        if(codeDialog != null) {
            codeDialog.cancel();
        }
        super.destroy();
    }
}
