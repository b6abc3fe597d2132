/*
 * Runs the registration step for a phone number held in the register group's groupName. A
 * VerificationCodeSender, created once per view, handles sending the registration code and the
 * send-button countdown. On commit, checkInput validates the password and the 6-character code,
 * and submitRegister builds an OpenAppParamInfo, copying any third-party method, openId and
 * unionId from the group's registerParam. UserApi.loginAfterRegister then runs through an
 * EventDispatcher, and on success the group switches to tab 5.
 */
package com.torleto.client.ui.register;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.service.UserApi;
import com.torleto.client.model.param.OpenAppParamInfo;
import com.torleto.client.model.param.VerificationCodeModelEnum;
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
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

public class RegisterView extends BaseDialogPresenter {
    /**
     * Both activity accessors return the hosting register group so base-presenter helpers attach
     * to it.
     */
    @Override
    public BaseActivity getBaseActivity() {
        return getRegisterGroup();
    }

    @Override
    public SuperActivity getActivity() {
        return getRegisterGroup();
    }

    /** 验证码输入框 */
    private EditText codeInput;

    /** 密码输入框 */
    private EditText passwordInput;

    /** 清除密码按钮 */
    private ImageView clearPwdButton;

    /** 显示/隐藏密码按钮 */
    private ImageView togglePwdButton;

    /** 手机号显示 */
    private TextView phoneNumberText;

    /** 发送验证码按钮 */
    private TextView sendCodeButton;

    /** 注册提交按钮 */
    private TextView commitButton;

    /** 密码提示文本 */
    private TextView codeTipText;

    private boolean pwdVisible; // 密码是否可见

    public RegisterView(UiNewRegisiterGroup registerGroup) {
        super(registerGroup);
        pwdVisible = false;
    }

    /**
     * Calls super.getBaseActivity() because the override delegates here and would otherwise
     * recurse.
     */
    public UiNewRegisiterGroup getRegisterGroup() {
        return (UiNewRegisiterGroup)super.getBaseActivity();
    }

    /**
     * initCodeTimer must run after initViews, since it binds the looked-up send button and phone
     * text view.
     */
    @Override
    public void bindData(Object data) {
        // 加载布局
        inflateLayout(R.layout.view_login_msg_reg);

        // 初始化视图
        initViews();

        // 初始化验证码功能
        initCodeTimer();

        // 绑定监听
        bindListeners();
    }

    /** 初始化视图控件 */
    private void initViews() {
        codeInput = (EditText) findView(R.id.et_phone);
        passwordInput = (EditText) findView(R.id.et_phone_pwd);
        clearPwdButton = (ImageView) findView(R.id.view_pwd_del);
        togglePwdButton = (ImageView) findView(R.id.iv_open_pwd);
        phoneNumberText = (TextView) findView(R.id.tv_phone_number);
        sendCodeButton = (TextView) findView(R.id.tv_send_code);
        commitButton = (TextView) findView(R.id.commit);
        codeTipText = (TextView) findView(R.id.tv_pwd_tip);
    }

    /**
     * Created lazily in initCodeTimer and kept afterwards, so a later bindData reuses the existing
     * sender instead of building a second one.
     */
    VerificationCodeSender codeTimer = null;

    /** 初始化验证码倒计时功能 */
    private void initCodeTimer() {
        // 更新手机号显示
        if (getRegisterGroup().groupName.length() >= 11) {
            // Masks indexes 3 to 6 and adds a "+86 " prefix, so "12345678901" shows as "+86
            // 123****8901".
            StringBuilder builder = new StringBuilder(getRegisterGroup().groupName);
            builder.replace(3, 7, "****");
            phoneNumberText.setText("+86 " + builder);
        }

        if (codeTimer == null) {
            codeTimer = new VerificationCodeSender();
            // The sender takes over the send button as its status view and counts down from 60 in
            // steps of 1 for the reg code model.
            codeTimer.bindStatusView(sendCodeButton, true);
            codeTimer.setPhoneNumber(getRegisterGroup().groupName);
            codeTimer.setCountdown(60, 1);
            codeTimer.setCodeModel(VerificationCodeModelEnum.reg);
            codeTimer.setCallback(new IntEventCallback() {
                @Override
                public void onIntEvent(int what, Object arg) {
                    // Event 0 shows the sender's message text; events 4 and 3 show the
                    // invalid-user or phone-exists tip and then close the whole register activity.
                    if (what == 0) {
                        DialogHelper.showTip(getRegisterGroup(), arg.toString());
                    } else if (what == 4) {
                        DialogHelper.showTipById(getRegisterGroup(), R.string.user_login_username_error);
                        getRegisterGroup().finish();
                    } else if (what == 3) {
                        DialogHelper.showTipById(getRegisterGroup(), R.string.reg_phone_exist);
                        getRegisterGroup().finish();
                    }
                }
            });
        }
    }

    /** 绑定所有事件监听 */
    private void bindListeners() {
        // 通用点击监听
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                onClickInternal(v);
            }
        };

        // 绑定点击事件
        findView(R.id.bar_title_action_back).setOnClickListener(clickListener);
        clearPwdButton.setOnClickListener(clickListener);
        togglePwdButton.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);

        // 密码输入监听
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear and visibility buttons are shown only while the password field holds
                // text.
                if ((s != null) && (!"".equals(s.toString()))) {
                    clearPwdButton.setVisibility(View.VISIBLE);
                    togglePwdButton.setVisibility(View.VISIBLE);
                } else {
                    clearPwdButton.setVisibility(View.INVISIBLE);
                    togglePwdButton.setVisibility(View.INVISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // 密码输入焦点监听
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The password tip text is visible only while the password field has focus.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    codeTipText.setVisibility(View.VISIBLE);
                } else {
                    codeTipText.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 监听事件回调
        getRegisterGroup().setEventListener(navigationEventListener);
    }

    /** 统一处理点击事件 */
    private void onClickInternal(View v) {
        switch (v.getId()) {
            case R.id.bar_title_action_back:
                // Leaving clears the typed code and the group's third-party method, so a later
                // registration does not carry the old third-party binding.
                codeInput.setText("");
                getRegisterGroup().registerParam.method="";
                getRegisterGroup().selectTab(0);
                break;
            case R.id.tv_send_code:
                codeTimer.sendCode();
                break;
            case R.id.commit:
                if (checkInput()) {
                    // Loading is turned on before the network check and turned off again if the
                    // network is not ready, so the offline prompt is not shown under a loading
                    // state.
                    setLoading(true);
                    if (NetworkState.isNetworkReady()) {
                        submitRegister();
                    } else {
                        setLoading(false);
                        com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getRegisterGroup());
                    }
                }
                break;
            case R.id.iv_open_pwd:
                // pwdVisible and the icon flip together, and the input type switches between the
                // hidden and shown variants; the cursor is then moved to the end of the text.
                if (pwdVisible) {
                    pwdVisible = false;
                    togglePwdButton.setImageResource(R.drawable.ico_look_input);
                    passwordInput.setInputType(0x81);
                    Editable text = passwordInput.getText();
                    Selection.setSelection(text, text.length());
                } else {
                    pwdVisible = true;
                    togglePwdButton.setImageResource(R.drawable.ico_look_input_s);
                    passwordInput.setInputType(0x90);
                    Editable text = passwordInput.getText();
                    Selection.setSelection(text, text.length());
                }
                break;
            case R.id.view_pwd_del:
                // Emptying the field fires the watcher, which hides both buttons.
                passwordInput.setText("");
                togglePwdButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /** 导航事件监听 */
    IntEventCallback navigationEventListener = new IntEventCallback() {
        public void onIntEvent(int what, Object data) {
            switch (what) {
                case 3:
                    // Event 3 with the Integer 4 clears the typed code and the group's third-party
                    // method, as the back button does.
                    if ((data instanceof Integer) 
                            && ((Integer) data).intValue() == 4) {
                        codeInput.setText("");
                        getRegisterGroup().registerParam.method="";
                    }
                    break;
            }
        }
    };

    /** 校验注册输入 */
    public boolean checkInput() {
        String password = passwordInput.getText().toString().trim();
        String inpt = codeInput.getText().toString().trim();
        // An empty password and one that fails Validator.isStrongPassword get the same tip. The
        // password is checked first, so a bad password hides any problem with the code.
        if (StringUtils.isEmptySafe(password)) {
            DialogHelper.showTipById(getRegisterGroup(), R.string.user_reg_input_pwd_tip);
            passwordInput.requestFocus();
            return false;
        } else if (!Validator.isStrongPassword(password)) {
            DialogHelper.showTipById(getRegisterGroup(), R.string.user_reg_input_pwd_tip);
            passwordInput.requestFocus();
            return false;
        }
        
        // The code must be exactly 6 characters after trimming, and on failure the cursor goes to
        // the end of the typed text.
        if (inpt.length() != 6) {
            DialogHelper.showTip(getRegisterGroup(),
                    UiUtils.formatString(R.string.user_inpt_verification_code_tip_num));
            codeInput.requestFocus();
            codeInput.setSelection(inpt.length());
            return false;
        }
        return true;
    }

    /**
     * Set by submitRegister before dispatch and read by registerCallback's request branch, so it
     * must be assigned before the dispatcher runs.
     */
    OpenAppParamInfo registerParams;

    private void submitRegister() {
        registerParams = new OpenAppParamInfo();
        registerParams.enabled = false;
        registerParams.phone = getRegisterGroup().groupName;
        registerParams.code = codeInput.getText().toString().trim();
        registerParams.password = passwordInput.getText().toString().trim();

        // The new password is also stored in groupDesc, the group field the password login view
        // pre-fills from.
        getRegisterGroup().groupDesc = registerParams.password;

        // Third-party fields are copied only when the group holds a non-empty method, which the
        // back button and event 3 clear.
        if (!StringUtils.isEmptySafe(getRegisterGroup().registerParam.method)) {
            registerParams.method = getRegisterGroup().registerParam.method;
            registerParams.openId = getRegisterGroup().registerParam.openId;
            registerParams.unionId = getRegisterGroup().registerParam.unionId;
        }

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(registerCallback, registerCallback);
        dispatcher.dispatchDeferred();
    }

    private EventCallback registerCallback = new EventCallback() {
        public void onEvent(EventMessage message) {
            // The non-sticky call runs UserApi.loginAfterRegister and enqueues its response, and
            // the sticky call carries that response: a success Boolean first and an optional
            // message second.
            if (!message.sticky) {
                EventMessage response = UserApi.loginAfterRegister(registerParams);
                message.getDispatcher().enqueue(response);
                message.getDispatcher().sendToHandler();
            } else {
                // Loading is always turned off when the result arrives. Success moves the group to
                // tab 5, and a failure shows its message only when one is present.
                setLoading(false);
                if (((Boolean) message.getFirst()).booleanValue()) {
                    getRegisterGroup().selectTab(5);
                } else if (message.getSecond() != null) {
                    DialogHelper.showTip(getContext(), message.getSecond().toString());
                }
            }
        }
    };
}
