/*
 * Presents the phone binding form with fund password, phone number and SMS verification code. The
 * send-code button checks the password and phone, shows an obtain dialog and asks
 * VerificationCodeHelper for a fresh image code; the helper's callback closes that dialog.
 * Submitting hides the keyboard, checks all three fields and the network, disables the button and
 * runs submitListener through an EventDispatcher. Its non-sticky branch builds a PhoneLoginInfo
 * for UserApi.submitAuth, and its sticky branch reports the outcome and closes the page on
 * success. destroy cancels whichever dialogs were created.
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
import com.torleto.client.model.param.PhoneLoginInfo;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.PwdEditText;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.VerificationCodeHelper;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.Validator;

/**
 * 手机绑定
 */
public class SafetyPhoneActivity extends BaseDialogPresenter {

    private PwdEditText pwdEdit;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView sendCodeView;
    private TextView submitButton;

    VerificationCodeSender  phoneHelper = null;

    /**
     * Rebuilt on every submit from the current field values, so nothing carries over between
     * attempts.
     */
    PhoneLoginInfo phoneBindParam =null;

    /**
     * Shown while a verification code is being requested; closed by the helper callback when
     * msgType is 1.
     */
    ProgressDialog obtainDialog;
    /**
     * Shown while the binding request runs; closed at the start of submitListener's result branch.
     */
    ProgressDialog processDialog;

    VerificationCodeHelper verificationHelper;

    public SafetyPhoneActivity(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object data) {
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        inflateLayout(R.layout.view_safety_phone);

        phoneHelper = new VerificationCodeSender();

        bindViews();
        initCodeSender();
        bindClickListeners();
    }

    private void bindViews() {
        pwdEdit = (PwdEditText) findView(R.id.safety_phone_1);
        // The fund password field is limited to 6 characters, matching the exact-length checks in
        // validateAll and validateBeforeSend.
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        pwdEdit.setEditHint(R.string.safety_pwd_money_hint);
        pwdEdit.setEditLength(6);

        phoneEdit = (EditText) findView(R.id.safety_phone_2);
        codeEdit = (EditText) findView(R.id.safety_phone_3);
        sendCodeView = (TextView) findView(R.id.send_verification_code);

        submitButton = (TextView) findView(R.id.dialogs_btn_ok);
    }

    private void initCodeSender() {
        // The helper drives sendCodeView in bind mode; only message type 1 is acted on here, other
        // types leave the obtain dialog as it is.
        verificationHelper = new VerificationCodeHelper(getBaseActivity(), sendCodeView, VerificationCodeModelEnum.bind);
        verificationHelper.setResultListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(int msgType, Object result1, Object result2, Object result3) {
                if(msgType == 1){
                    obtainDialog.cancel();
                }
            }
        });
    }

    private void bindClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.bar_title_action_back: {
                        getBaseActivity().finish();
                    }
                    break;
                    case R.id.dialogs_btn_ok: {
                        onSubmitClick();
                    }
                    break;
                    case R.id.send_verification_code: {
                        // Requesting a code needs only a valid password and phone; the code field
                        // itself is checked on submit.
                        if (validateBeforeSend()) {
                            showObtainDialog();
                            verificationHelper.refreshImageCode();
                        }
                    }
                    break;

                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        sendCodeView.setOnClickListener(listener);
        submitButton.setOnClickListener(listener);
    }

    /**
     * 确定按钮点击
     */
    private void onSubmitClick() {
        InputMethodManager imm = (InputMethodManager) getSystemService2(
                Context.INPUT_METHOD_SERVICE);

        // hideSoftInputFromWindow needs a window token from a view, so the keyboard is hidden only
        // when some view holds focus.
        View currentFocus = getBaseActivity().getCurrentFocus();

        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (!validateAll()) {
            return;
        }

        if (NetworkState.isNetworkReady()) {
            // Disabled before the request so a second tap cannot start another bind; the false
            // branch of submitListener enables it again.
            submitButton.setEnabled(false);
            requestBind();
        } else {
            UiUtils.showNetworkPromptDefault(getBaseActivity());
        }
    }

    /**
     * 验证输入
     *
     * @return true: 验证成功，false：验证失败
     */
    boolean validateAll() {

        // The password is read untrimmed while phone and code are trimmed. Checks stop at the
        // first failure and move focus to that field; for example a 5-character password fails at
        // once and the phone is never checked.
        String pwd = pwdEdit.getEditText();
        String phone = phoneEdit.getText().toString().trim();
        String codeStr = codeEdit.getText().toString().trim();
        //密码验证
        if (pwd.length() != 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_pwd_money_6hint);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }
        // 手机验证
        if (!Validator.isMobilePhone(phone)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }

        // 验证码验证
        if (codeStr.length() != 6) {
            DialogHelper
                    .showTip(getBaseActivity(),
                            com.torleto.platform.tools.UiUtils.formatString(R.string.user_inpt_verification_code_tip_num,
                                    new Object[]{}));
            codeEdit.requestFocus();
            codeEdit.setSelection(codeEdit.getText().length());
            return false;
        }

        return true;
    }
    /**
     * Same password and phone rules as validateAll but without the code, used before a code is
     * requested.
     */
    boolean validateBeforeSend() {
        String pwd = pwdEdit.getEditText();
        String phone = phoneEdit.getText().toString().trim();
        //密码验证
        if (pwd.length() != 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.safety_pwd_money_6hint);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getEditText().length());
            return false;
        }
        // 手机验证
        if (!Validator.isMobilePhone(phone)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }

        return true;
    }
    
    /**
     * 请求绑定
     */
    void requestBind() {
        showProcessDialog();

        EventDispatcher dispatcher = new EventDispatcher();
        // One listener serves both callbacks and tells the request and result phases apart by
        // message.sticky.
        dispatcher.setCallbacks(submitListener, submitListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback submitListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {

            // Result phase: getFirst is the success flag; false shows the server text and
            // re-enables the button, true shows it and closes the page.
            if (message.sticky) {
                // 回到主线程
                processDialog.cancel();
                
                if (message.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
                    submitButton.setEnabled(true);
                } else if (message.getFirst().equals(true)) {
                    DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
                    getBaseActivity().finish();
                }
            } else {
                // 请求提交
                phoneBindParam = new PhoneLoginInfo();
                // SMS-login mode, with the session nickname as account plus the trimmed phone,
                // untrimmed password and trimmed code from the form.
                phoneBindParam.useSmsLogin();
                phoneBindParam.account = UserSession.nickname;
                phoneBindParam.phone = phoneEdit.getText().toString().trim();
                phoneBindParam.password = pwdEdit.getEditText();
                phoneBindParam.verifyCode = codeEdit.getText().toString().trim();

                EventMessage msg = UserApi.submitAuth(phoneBindParam);
                // The reply's first value is cast to Boolean and put with its second value into a
                // new two-value EventMessage, so the result branch sees only the flag and the
                // text.
                if((Boolean) msg.getFirst()){
                    message.getDispatcher().enqueue(new EventMessage(true, msg.getSecond()));
                    message.getDispatcher().sendToHandler();
                }else {
                    message.getDispatcher().enqueue(new EventMessage(false, msg.getSecond()));
                    message.getDispatcher().sendToHandler();
                }

            }
        }

    };
    private void showProcessDialog() {
        // Built and shown once per page; the field keeps it so the result branch and destroy can
        // cancel it.
        if (processDialog == null) {
            processDialog = getProgressDialog();
            processDialog.setTitle(R.string.public_process);
            processDialog.setCancelable(true);
            processDialog.show();
        }
    }

    private void showObtainDialog() {
        // Built and shown once per page; the field keeps it for the helper callback and destroy to
        // cancel.
        if (obtainDialog == null) {
            obtainDialog = getProgressDialog();
            obtainDialog.setTitle(R.string.public_obtain);
            obtainDialog.setCancelable(true);
            obtainDialog.show();
        }
    }
    @Override
    public void destroy() {
        // Either dialog may exist without the other, so each is checked and cancelled on its own
        // before the base teardown.
        if (processDialog != null) {
            processDialog.cancel();
        }
        if (obtainDialog != null) {
            obtainDialog.cancel();
        }
        super.destroy();
    }
}
