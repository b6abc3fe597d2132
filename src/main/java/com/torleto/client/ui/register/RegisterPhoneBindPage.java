/*
 * Collects a phone number, password and SMS verification code, then submits them in one of two
 * modes chosen by the register group's isSubmitting flag. When the flag is true, the inputs become
 * a PhoneLoginInfo sent with UserApi.submitAuth; on success, a credential login follows on a new
 * thread, and its result reaches loginEventListener. Otherwise the inputs become an
 * OpenAppParamInfo that also carries unionId, openId and method from the group's registerParam;
 * this is sent with UserApi.loginAfterRegister, and success moves to tab 5. The login page sets
 * the flag, and the group's event code 3 with value 4 clears it.
 */
package com.torleto.client.ui.register;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.model.param.OpenAppParamInfo;
import com.torleto.client.model.param.PhoneLoginInfo;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.service.UserApi;
import com.torleto.client.api.ClientSession;
import com.torleto.client.constant.LoginState;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

public class RegisterPhoneBindPage extends BaseDialogPresenter {

    EditText phoneEdit, pwdEdit, codeEdit;
    ImageView phoneClearIcon, pwdToggleIcon, pwdClearIcon;
    TextView sendCodeView, nextView, pwdTipView;
    /**
     * Built by submitRegister in the non-submitting mode and read by the request stage of
     * submitCallback.
     */
    OpenAppParamInfo registerParam;
    /**
     * Built by submitRegister in the submitting mode; its phone and password also feed the
     * follow-up credential login.
     */
    PhoneLoginInfo thirdPartyAccount;
    /**
     * Tracks whether the password is shown as plain text; it starts hidden.
     */
    private boolean pwdVisible = false;
    /**
     * Created once in initVerifyCode and reused on later calls.
     */
    VerificationCodeSender verifyCodeHelper = null;
    /**
     * Serves both dispatcher stages: the non-sticky request stage picks the API call by
     * isSubmitting, and the sticky result stage reads first as a success flag and second as the
     * message.
     */
    private EventCallback submitCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage message) {
            if (!message.sticky) {
                EventMessage next;
                if (getRegisterGroup().isSubmitting) {
                    next = UserApi.submitAuth(thirdPartyAccount);
                } else {
                    next = UserApi.loginAfterRegister(registerParam);
                }
                // Copies the first two values of the API result into a fresh message for the
                // result stage.
                message.getDispatcher().enqueue(new EventMessage(next.getFirst(), next.getSecond()));
                message.getDispatcher().sendToHandler();
            } else {
                // A false flag shows second as a tip, and a value that is neither true nor false
                // does nothing.
                if (message.getFirst().equals(false)) {
                    DialogHelper.showTip(getRegisterGroup(), message.getSecond().toString());
                } else if (message.getFirst().equals(true)) {
                    // isSubmitting is read again here, so the mode at result time decides between
                    // the credential login and tab 5.
                    if (NetworkState.isNetworkReady()) {
                        if (getRegisterGroup().isSubmitting) {
                            // Marks a login as in progress and registers loginEventListener before
                            // the thread starts, so the result has a receiver.
                            LoginState.setLoggingIn(true);
                            getProgressDialog().setTitle(R.string.user_logining_tip);
                            getProgressDialog().show();
                            ClientSession.startLogin(true, loginEventListener);
                            new Thread() {
                                @Override
                                public void run() {
                                    // Logs in off the main thread with the trimmed phone and
                                    // password that were just submitted.
                                    ClientSession.getUserApi().loginWithCredentials(thirdPartyAccount.phone, thirdPartyAccount.password, true, false, false, true, false);
                                }
                            }.start();
                        } else {
                            getRegisterGroup().selectTab(5);
                        }
                    } else {
                        com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getRegisterGroup());
                    }
                }
            }
        }
    };

    public RegisterPhoneBindPage(UiNewRegisiterGroup context) {
        super(context);
    }

    public UiNewRegisiterGroup getRegisterGroup() {
        return (UiNewRegisiterGroup) super.getBaseActivity();
    }


    @Override
    public void bindData(Object object) {
        // initVerifyCode needs sendCodeView from initViews, and bindListeners needs
        // verifyCodeHelper to be set.
        inflateLayout(R.layout.view_login_bind_phone);
        initViews();
        initVerifyCode();
        bindListeners();
    }

    private void initViews() {
        phoneEdit = (EditText) findView(R.id.et_phone_num);
        pwdEdit = (EditText) findView(R.id.et_phone_pwd);
        codeEdit = (EditText) findView(R.id.et_phone);
        phoneClearIcon = (ImageView) findView(R.id.view_phone_del);
        pwdToggleIcon = (ImageView) findView(R.id.iv_open_pwd);
        pwdClearIcon = (ImageView) findView(R.id.view_pwd_del);
        sendCodeView = (TextView) findView(R.id.tv_send_code);
        nextView = (TextView) findView(R.id.tv_next);
        pwdTipView = (TextView) findView(R.id.tv_pwd_tip);
    }

    private void initVerifyCode() {
        // When the activity intent carries an obj extra, it replaces the group's registerParam,
        // whose ids submitRegister later copies.
        if (!StringUtils.isEmptySafe(getIntent2().getStringExtra("obj"))) {
            getRegisterGroup().registerParam = JsonUtils.parseObject(getIntent2().getStringExtra("obj"), LoginParam.class);
        }
        if (verifyCodeHelper == null) {
            verifyCodeHelper = new VerificationCodeSender();
            verifyCodeHelper.bindStatusView(sendCodeView, false);
            verifyCodeHelper.setCodeModel(VerificationCodeModelEnum.reg);
            verifyCodeHelper.setCallback(new IntEventCallback() {
                @Override
                public void onIntEvent(int code, Object data) {
                    // Code 0 shows data as a tip and code 4 reports an invalid number; other codes
                    // are ignored.
                    if (code == 0) {
                        DialogHelper.showTip(getRegisterGroup(), data.toString());
                    } else if (code == 4) {
                        DialogHelper.showTipById(getRegisterGroup(), R.string.user_login_username_error);
                    }
                }
            });
        }
        if (verifyCodeHelper.isCounting()) {
            return;
        }
    }


    private void bindListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_send_code:
                        // A code is requested only for a number that passes the mobile check, and
                        // the trimmed text is what gets sent.
                        if (checkPhoneNumber()) {
                            verifyCodeHelper.setPhoneNumber(phoneEdit.getText().toString().trim());
                            verifyCodeHelper.sendCode();
                        }
                        break;
                    case R.id.view_phone_del:
                        phoneEdit.setText("");
                        phoneClearIcon.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.view_pwd_del:
                        pwdEdit.setText("");
                        pwdClearIcon.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.iv_open_pwd:
                        // Hidden mode combines the text class with the password variation, while
                        // visible mode sets only the visible-password variation; either way, the
                        // caret is moved back to the end after the input type changes.
                        if (pwdVisible) {
                            pwdVisible = false;
                            pwdToggleIcon.setImageResource(R.drawable.ico_look_input);
                            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            Editable etable = pwdEdit.getText();
                            Selection.setSelection(etable, etable.length());
                        } else {
                            pwdVisible = true;
                            pwdToggleIcon.setImageResource(R.drawable.ico_look_input_s);
                            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            Editable etable = pwdEdit.getText();
                            Selection.setSelection(etable, etable.length());
                        }
                        break;
                    case R.id.tv_next:
                        if (checkInputs()) {
                            submitRegister();
                        }
                        break;
                    case R.id.bar_title_action_back:
                        getRegisterGroup().selectTab(0);
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        pwdClearIcon.setOnClickListener(clickListener);
        phoneClearIcon.setOnClickListener(clickListener);
        pwdToggleIcon.setOnClickListener(clickListener);
        sendCodeView.setOnClickListener(clickListener);
        nextView.setOnClickListener(clickListener);
        // The clear and show-password icons are visible only while the password is non-empty.
        pwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int iart, int before, int count) {
                if (s != null && !"".equals(s.toString())) {
                    pwdClearIcon.setVisibility(View.VISIBLE);
                    pwdToggleIcon.setVisibility(View.VISIBLE);
                } else {
                    pwdClearIcon.setVisibility(View.INVISIBLE);
                    pwdToggleIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int iart, int before, int count) {
                if (s != null && !"".equals(s.toString())) {
                    phoneClearIcon.setVisibility(View.VISIBLE);
                } else {
                    phoneClearIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The password rules tip shows only while the password field has focus.
        pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwdTipView.setVisibility(View.VISIBLE);
                } else {
                    pwdTipView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // 事件
        getRegisterGroup().setEventListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int code, Object data) {
                // Only code 3 with the Integer 4 is handled, and it clears isSubmitting so the
                // next submit takes the loginAfterRegister path.
                switch (code) {
                    case 3:
                        if (data instanceof Integer) {
                            int param = (int) data;
                            switch (param) {
                                case 4:
                                    getRegisterGroup().isSubmitting = false;
                                    break;
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Checks the trimmed inputs in order and stops at the first failure with a tip and focus:
     * empty phone, empty password, phone format, password strength, then a code of exactly six
     * characters. Empty and weak passwords share one tip.
     */
    public boolean checkInputs() {
        String phone = phoneEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        String verify = codeEdit.getText().toString().trim();
        if (StringUtils.isEmptySafe(phone)) {
            DialogHelper.showTipById(getRegisterGroup(), R.string.user_reg_input_username_tip);
            phoneEdit.requestFocus();
            return false;
        }
        if (StringUtils.isEmptySafe(pwd)) {
            DialogHelper.showTipById(getRegisterGroup(), R.string.user_reg_input_pwd_tip);
            pwdEdit.requestFocus();
            return false;
        }
        if (!Validator.isMobilePhone(phone)) {

            DialogHelper.showTipById(getRegisterGroup(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }
        if (!Validator.isStrongPassword(pwd)) {
            DialogHelper.showTipById(getRegisterGroup(), R.string.user_reg_input_pwd_tip);
            pwdEdit.requestFocus();
            return false;
        }
        // For example, the five-character code "12345" fails here and the caret is placed at
        // position 5.
        if (verify.length() != 6) {
            DialogHelper.showTip(getRegisterGroup(), UiUtils.formatString(R.string.user_inpt_verification_code_tip_num));
            codeEdit.requestFocus();
            codeEdit.setSelection(verify.length());
            return false;
        }
        return true;
    }


    /**
     * Format-only check used before sending a code; an empty field gets the same invalid-number
     * tip.
     */
    boolean checkPhoneNumber() {
        String phone = phoneEdit.getText().toString().trim();
        if (!Validator.isMobilePhone(phone)) {

            DialogHelper.showTipById(getRegisterGroup(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Reads the fields again instead of reusing the values from checkInputs, and trims each one.
     */
    private void submitRegister() {
        if (getRegisterGroup().isSubmitting) {
            thirdPartyAccount = new PhoneLoginInfo();
            thirdPartyAccount.useThirdPhone();
            thirdPartyAccount.phone = phoneEdit.getText().toString().trim();
            thirdPartyAccount.password = pwdEdit.getText().toString().trim();
            thirdPartyAccount.verifyCode = codeEdit.getText().toString().trim();
        } else {
            // This path needs the group's registerParam to be non-null, set either from the intent
            // in initVerifyCode or by codes 6 and 7 of the login page.
            registerParam = new OpenAppParamInfo();
            registerParam.enabled = false;
            registerParam.phone = phoneEdit.getText().toString().trim();
            // The phone number also becomes the group's groupName.
            getRegisterGroup().groupName = phoneEdit.getText().toString().trim();
            registerParam.code = codeEdit.getText().toString().trim();
            registerParam.password = pwdEdit.getText().toString().trim();
            registerParam.enable();
            registerParam.unionId = getRegisterGroup().registerParam.unionId;
            registerParam.openId = getRegisterGroup().registerParam.openId;
            registerParam.method = getRegisterGroup().registerParam.method;
        }
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(submitCallback, submitCallback);
        dispatcher.dispatchDeferred();
    }

    /**
     * Every code closes the progress dialog; code 1 ends registration through the group, codes 2
     * to 4 return to tab 0, and other codes do nothing further.
     */
    IntEventCallback loginEventListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int type, Object result) {
            getProgressDialog().cancel();
            switch (type) {
                case 1:
                    ClientSession.clearLoginState();
                    getRegisterGroup().notifyRegisterFinished();
                    break;
                case 2:
                case 3:
                case 4:
                    getRegisterGroup().selectTab(0);
                    break;
            }

        }
    };

    /**
     * Both accessors return the register group, so base-class code sees the same activity.
     */
    @Override
    public BaseActivity getBaseActivity() {
        return getRegisterGroup();
    }

    @Override
    public SuperActivity getActivity() {
        return getRegisterGroup();
    }


}
