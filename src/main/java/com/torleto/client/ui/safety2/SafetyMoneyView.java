/*
 * Lets the user set a second password by entering the login password, a six-character new value
 * and a six-character verification code. bindData checks permission, inflates the layout, binds
 * fields, sets up the tip text and code sender, then wires clicks. The send-code button runs
 * validateBasic, shows a progress dialog and refreshes the code prompt; the OK button runs the
 * full validateInput and then sendRequest. sendRequest runs submitCallback through a deferred
 * dispatcher: its non-sticky branch builds and sends the request, and its sticky branch shows the
 * result. The OK button stays disabled until a failure comes back, and success closes the screen.
 */
package com.torleto.client.ui.safety2;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.model.param.PhoneLoginInfo;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.PwdEditText;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.VerificationCodeHelper;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;

public class SafetyMoneyView extends BaseDialogPresenter {
    private EditText codeEdit;
    private TextView sendCodeButton;
    private TextView okButton;

    private PwdEditText pwdEdit;
    private PwdEditText pwdConfirmEdit;

    private TextView tipText;

    VerificationCodeSender verifyParam = null;

    /**
     * Built fresh in each submit from the current field values.
     */
    PhoneLoginInfo moneyParam = null;

    ProgressDialog codeDialog;
    ProgressDialog submitDialog;

    VerificationCodeHelper codeSender;

    public SafetyMoneyView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        if (!checkPermission(1))
            getBaseActivity().finish();

        inflateLayout(R.layout.view_safety_money);
        verifyParam = new VerificationCodeSender();
        bindViews();
        setupTips();
        bindClickListeners();
    }

    private void bindViews() {
        pwdEdit = (PwdEditText)findView(R.id.safety_money_1);
        pwdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pwdEdit.setEditHint(R.string.safety_pwd_hint);
        pwdEdit.setEditLength(20);
        pwdConfirmEdit = (PwdEditText)findView(R.id.safety_money_2);
        pwdConfirmEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        pwdConfirmEdit.setEditHint(R.string.safety_pwd_nmoney_hint);
        pwdConfirmEdit.setEditLength(6);
        codeEdit = (EditText)findView(R.id.safety_money_3);

        sendCodeButton = (TextView)findView(R.id.send_verification_code);
        okButton = (TextView)findView(R.id.dialogs_btn_ok);

        tipText = (TextView)findView(R.id.tv_tip);
    }

    private void setupTips() {
        // The note text depends on the cached user's memberType: 2 picks one string, anything else
        // picks the other.
        if (ChatCache.getInstance().loadUser(UserSession.userId, true).memberType == 2)
            tipText.setText(R.string.safety_pwd_money_note_women);
        else
            tipText.setText(R.string.safety_pwd_money_note_man);

        // The helper owns the send-code button; its result event 1 closes the dialog that
        // showCodeDialog opened.
        codeSender = new VerificationCodeHelper(getBaseActivity(), sendCodeButton, VerificationCodeModelEnum.accountpwd);
        codeSender.setResultListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(int nEvent, Object arg1, Object arg2, Object arg3) {
                if (nEvent == 1) {
                    codeDialog.cancel();
                }
            }
        });
    }

    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:
                        getBaseActivity().finish();
                        break;
                    case R.id.dialogs_btn_ok:
                        submit();
                        break;

                    case R.id.send_verification_code:
                        // A code is requested only after the password fields pass validateBasic,
                        // so no code is sent for input that would fail anyway.
                        if (validateBasic()) {
                            showCodeDialog();
                            codeSender.refreshImageCode();
                        }
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        sendCodeButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
    }

    private void submit() {
        InputMethodManager imm = (InputMethodManager)getSystemService2(Context.INPUT_METHOD_SERVICE);
        View v = getBaseActivity().getCurrentFocus();
        if (v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (validateInput()) {
            if (NetworkState.isNetworkReady()) {
                // Disabling OK blocks a second request; only a failed response re-enables it.
                okButton.setEnabled(false);
                sendRequest();
            }
            else
                UiUtils.showNetworkPromptDefault(getBaseActivity());
        }
    }

    boolean validateInput() {
        String pwd = pwdEdit.getEditText();
        String pwdConfirm = pwdConfirmEdit.getEditText();
        // The login password must be 6 to 16 characters: a 5-character entry fails here, a
        // 17-character one at the next check.
        if (pwd.length() < 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_login_pwd_error);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }
        if (pwd.length() > 16) {
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_login_pwd_error);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }

        // When UserSession.visibleFlag is false, the entry must also equal UserSession.avatarUrl.
        if (!UserSession.visibleFlag && !pwd.equals(UserSession.avatarUrl)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_login_pwd_error);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }

        // The new value must be exactly six characters, matching the edit length of 6 set in
        // bindViews.
        if (pwdConfirm.length() != 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_pwd_money_6hint);
            pwdConfirmEdit.requestFocus();
            pwdConfirmEdit.setSelection(pwdConfirmEdit.getEditText().length());
            return false;
        }

        // The trimmed code must be exactly six characters; this is the only check validateInput
        // has beyond validateBasic.
        if (codeEdit.getText().toString().trim().length() != 6) {
            DialogHelper.showTip(getBaseActivity(), com.torleto.platform.tools.UiUtils.formatString(R.string.user_inpt_verification_code_tip_num));
            codeEdit.requestFocus();
            codeEdit.setSelection(codeEdit.getText().length());
            return false;
        }

        return true;
    }

    /**
     * Same checks as validateInput minus the verification code, since this runs before a code has
     * been requested.
     */
    boolean validateBasic() {
        String pwd = pwdEdit.getEditText();
        String pwdConfirm = pwdConfirmEdit.getEditText();
        if (pwd.length() < 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_login_pwd_error);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }
        if (pwd.length() > 16) {
            DialogHelper.showTipById(getBaseActivity(), R.string.login_input_login_pwd_error);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }

        if (!UserSession.visibleFlag && !pwd.equals(UserSession.avatarUrl)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_login_pwd_error);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }

        if (pwdConfirm.length() != 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_pwd_money_6hint);
            pwdConfirmEdit.requestFocus();
            pwdConfirmEdit.setSelection(pwdConfirmEdit.getEditText().length());
            return false;
        }

        return true;
    }

    /**
     * The submit dialog is shown before dispatch and closed in the sticky branch when the response
     * arrives.
     */
    void sendRequest() {
        showSubmitDialog();
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(submitCallback, submitCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback submitCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                // Field values are read when the callback runs, not when OK was tapped.
                moneyParam = new PhoneLoginInfo();
                moneyParam.useAccountPwd();
                moneyParam.account = UserSession.nickname;
                moneyParam.phone = pwdConfirmEdit.getEditText();
                moneyParam.password = pwdEdit.getEditText();
                moneyParam.verifyCode = codeEdit.getText().toString().trim();

                // The response is queued back via sendToHandler so the sticky branch below handles
                // it.
                EventMessage resp = UserApi.submitAuth(moneyParam);

                msg.getDispatcher().enqueue(resp);
                msg.getDispatcher().sendToHandler();
            } else {
                // The dialog is closed before the result is read, for both outcomes.
                submitDialog.cancel();
                // On failure the server message is shown and OK is re-enabled so the user can
                // correct input and retry.
                if (msg.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    okButton.setEnabled(true);
                }
                else if (msg.getFirst().equals(true)) {
                    // On success the stored user record is updated through setFieldValue before
                    // the message is shown and the screen closes.
                    UserInfoDao.setFieldValue(2, 1);
                    DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                    getBaseActivity().finish();
                }
            }
        }
    };

    private void showSubmitDialog() {
        // Both dialogs come from getProgressDialog once and are reused on later taps.
        if (submitDialog == null) {
            submitDialog = getProgressDialog();
            submitDialog.setTitle(R.string.public_process);
            submitDialog.setCancelable(true);
            submitDialog.show();
        } else
            submitDialog.show();
    }

    private void showCodeDialog() {
        if (codeDialog == null) {
            codeDialog = getProgressDialog();
            codeDialog.setTitle(R.string.public_obtain);
            codeDialog.setCancelable(true);
            codeDialog.show();
        } else
            codeDialog.show();
    }

    @Override
    public void destroy() {
        // Open dialogs are cancelled before the base teardown.
        if (submitDialog != null)
            submitDialog.cancel();
        if (codeDialog != null)
            codeDialog.cancel();
        super.destroy();
    }

}
