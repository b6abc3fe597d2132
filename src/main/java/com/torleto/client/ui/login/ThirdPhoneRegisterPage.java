/*
 * Registers an account from a phone number, a password and a six-character verification code, then
 * logs straight in with the same phone and password. bindData inflates the layout, finds the
 * views, sets up a VerificationCodeSender for registration codes and wires the listeners. It also
 * asks for phone-state and storage permissions after one second and ignores the outcome. Sending a
 * code needs a non-empty password and a valid phone, while commit needs every check in checkInput.
 * Commit goes through registerListener, whose success branch starts a session login; loginCallback
 * then either broadcasts the result and opens the main tab, or reopens the login screen for codes
 * 2 to 4.
 */
package com.torleto.client.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.UserApi;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.param.PhoneLoginInfo;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.platform.BRExt;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;

public class ThirdPhoneRegisterPage extends BaseDialogPresenter {
    private ImageView phoneClearIcon;   // 删除手机号图标
    private ImageView pwdClearIcon;     // 删除密码图标
    private TextView commitButton;      // 提交按钮
    private EditText pwdEdit;        // 密码输入框
    public EditText phoneEdit;         // 手机号输入框
    private EditText codeEdit;  //验证码输入框
    private ImageView pwdToggleIcon;    // 是否显示明文密码图标
    /**
     * Records which input type the toggle last applied; the first tap switches the field to
     * visible text.
     */
    private boolean pwdVisible = false;  // 密码是否为明文,默认不可见
    public static String emptyText = "";

    private TextView sendCodeText;  //发送验证码按钮
    //验证码发送
    VerificationCodeSender verificationHelper = null;

    public ThirdPhoneRegisterPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object params) {
        inflateLayout(R.layout.view_user_regisiter_third_phone);
        initViews();
        initVerification();
        initListeners();
        // 延迟申请基础权限
        PermissionManager.from(getBaseActivity())
                .withPhoneState()
                .withStorage()
                .setListener(new TripleArgEventCallback() {
                    @Override
                    public void onTripleEvent(int msg, Object p2, Object result, Object obj) {

                    }
                })
                .requestDelayed(1000L);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        commitButton = (TextView) findView(R.id.tv_commit);
        phoneEdit = (EditText) findView(R.id.et_phone);
        pwdEdit = (EditText) findView(R.id.et_phone_pwd);

        pwdClearIcon = (ImageView) findView(R.id.view_pwd_del);
        phoneClearIcon = (ImageView) findView(R.id.view_phone_del);
        pwdToggleIcon = (ImageView) findView(R.id.iv_open_pwd);

        codeEdit = (EditText) findView(R.id.safety_phone_code);
        sendCodeText = (TextView) findView(R.id.send_verification_code);
    }

    /**
     * The sender is created once, its status view is the send-code text, and it is given the phone
     * number just before each send.
     */
    private void initVerification() {
        if (verificationHelper == null) {
            verificationHelper = new VerificationCodeSender();
            verificationHelper.bindStatusView(sendCodeText, true);
            verificationHelper.setCodeModel(VerificationCodeModelEnum.reg);
            // The sender's callback shows the text of result for code 0 and the phone-format tip
            // for code 4. Other codes show nothing.
            verificationHelper.setCallback(new IntEventCallback() {
                @Override
                public void onIntEvent(int msg, Object result) {
                    if (msg == 0) {
                        DialogHelper.showTip(getBaseActivity(), result.toString());
                    } else if (msg == 4) {
                        DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
                    }
                }
            });
        }
        if (verificationHelper.isCounting()) {
            return;
        }
    }

    // 初始化监听器
    private void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_pwd_del:
                        pwdEdit.setText("");
                        pwdClearIcon.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.view_phone_del:
                        phoneEdit.setText("");
                        phoneClearIcon.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.iv_open_pwd:
                        if (pwdVisible) {
                            pwdVisible = false;
                            pwdToggleIcon.setImageResource(R.drawable.ico_look_input);
                            // Hiding restores a text class with the password variation, and the
                            // cursor is put back at the end because changing the input type can
                            // move it.
                            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            Editable editable = pwdEdit.getText();
                            Selection.setSelection(editable, editable.length());
                        } else {
                            // 显示密码明文
                            pwdVisible = true;
                            pwdToggleIcon.setImageResource(R.drawable.ico_look_input_s);
                            // Showing sets only the visible-password variation, then moves the
                            // cursor to the end in the same way.
                            pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            Editable editable = pwdEdit.getText();
                            Selection.setSelection(editable, editable.length());
                        }
                        break;
                    case R.id.tv_commit:
                        if (checkInput()) { //提交注册
                            submitRegister();
                        }
                        break;
                    case R.id.send_verification_code:
                        // Requesting a code needs only the lighter checkPassword. After sending,
                        // focus moves to the code field with the cursor at its end, ready for the
                        // code.
                        if (checkPassword()) { //验证手机号密码
                            verificationHelper.setPhoneNumber(phoneEdit.getText().toString().trim());
                            verificationHelper.sendCode();
                            codeEdit.requestFocus();
                            codeEdit.setSelection(codeEdit.getText().length());
                        }
                        break;
                }
            }
        };
        pwdClearIcon.setOnClickListener(clickListener);
        phoneClearIcon.setOnClickListener(clickListener);
        pwdToggleIcon.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
        sendCodeText.setOnClickListener(clickListener);

        // 密码输入框监听
        pwdEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // The clear icon follows the raw text: it is visible for any non-empty content, spaces
            // included, and hidden once the field is empty.
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s != null && !"".equals(s.toString())) {
                    pwdClearIcon.setVisibility(View.VISIBLE);
                } else {
                    pwdClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 手机号输入框监听
        phoneEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s != null && !"".equals(s.toString())) {
                    phoneClearIcon.setVisibility(View.VISIBLE);
                } else {
                    phoneClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 密码输入框焦点监听
        pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // On focus the icon appears only when the trimmed text is non-empty, so a field
            // holding only spaces shows none. Losing focus always hides it.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String phoneDel = pwdEdit.getText().toString().trim();
                    if (!"".equals(phoneDel)) {
                        pwdClearIcon.setVisibility(View.VISIBLE);
                    } else {
                        pwdClearIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    pwdClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 手机号输入框焦点监听
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String phoneDel = phoneEdit.getText().toString().trim();
                    if (!"".equals(phoneDel)) {
                        phoneClearIcon.setVisibility(View.VISIBLE);
                    } else {
                        phoneClearIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    phoneClearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The checks stop at the first failure, which shows a tip and moves focus to that field. The
     * order is empty phone, empty password, phone format, strong password, then code length. The
     * emptiness checks read the raw text, and the later ones read the trimmed text.
     */
    public boolean checkInput() {
        // 获取验证码
        String codeString = codeEdit.getText().toString().trim();

        if (StringUtils.isEmptySafe(phoneEdit.getText().toString())) { //手机号为空
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_username_tip);
            phoneEdit.requestFocus();
            return false;
        }
        if (StringUtils.isEmptySafe(pwdEdit.getText().toString())) { //密码为空
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_tip);
            pwdEdit.requestFocus();
            return false;
        }
        if (!Validator.isMobilePhone(phoneEdit.getText().toString().trim())) { //手机号格式错误
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }
        if (!Validator.isStrongPassword(pwdEdit.getText().toString().trim())) { //密码非强密码
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_tip);
            pwdEdit.requestFocus();
            return false;
        }
        // The trimmed code must be exactly six characters, so "12345" or "1234567" gets the count
        // tip and focus with the cursor at its end. Only the length is checked here, not what the
        // characters are.
        if (codeString.length() != 6) {
            DialogHelper.showTip(getBaseActivity(), UiUtils.formatString(R.string.user_inpt_verification_code_tip_num));
            codeEdit.requestFocus();
            codeEdit.setSelection(codeEdit.getText().length());
            return false;
        }
        return true;
    }

    //弹窗进度条
    ProgressDialog progressDialog9;

    /**
     * Shows progress and disables commit, so it cannot be pressed again until the result branch
     * re-enables it. registerListener fills both of the dispatcher's callback slots, and that one
     * object tells the two passes apart by msg.sticky.
     */
    private void submitRegister() {
        showProgress();
        commitButton.setEnabled(false); // 禁用提交按钮
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(registerListener, registerListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback registerListener = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // The non-sticky pass builds a PhoneLoginInfo marked for a third-party phone from the
            // trimmed fields and calls UserApi.submitAuth. It then queues a new message from the
            // call's first and second values before calling sendToHandler.
            if (!msg.sticky) {
                final PhoneLoginInfo model = new PhoneLoginInfo();
                model.useThirdPhone();
                model.phone = phoneEdit.getText().toString().trim();
                model.password = pwdEdit.getText().toString().trim();
                model.verifyCode = codeEdit.getText().toString().trim();
                EventMessage sign;
                sign = UserApi.submitAuth(model);
                msg.getDispatcher().enqueue(new EventMessage(sign.getFirst(), sign.getSecond()));
                msg.getDispatcher().sendToHandler();
            } else {
                // The other pass closes the dialog and re-enables commit, then reads getFirst as
                // the outcome. false shows getSecond as an error tip, and true goes on to log in.
                progressDialog9.cancel();
                commitButton.setEnabled(true); // 取消禁用提交按钮
                // 失败
                if (msg.getFirst().equals(false)) {
                    DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
                }
                // 成功
                else if (msg.getFirst().equals(true)) {
                    // Login needs a ready network; without one, only the default network prompt is
                    // shown. The session is cleared and loginCallback is registered before the new
                    // thread starts the login, so the result reaches this page only through that
                    // callback.
                    if (NetworkState.isNetworkReady()) {
                        UserSession.clearSession(true);
                        getProgressDialog().setTitle(R.string.user_logining_tip);
                        getProgressDialog().show();
                        // 监听登录结果
                        ClientSession.registerLoginCallback(true, loginCallback);
                        new Thread() {
                            public void run() {
                                if (PlatformContext.isLoggedIn()) {
                                    // The thread is named only when PlatformContext already
                                    // reports a login.
                                    setName("Acme-MPhoneReg");
                                }
                                ClientSession
                                        .getInstance().loginWithSession(
                                        phoneEdit.getText().toString().trim(),
                                        pwdEdit
                                                .getText().toString().trim(),
                                        true, false, false,
                                        true, false);
                            }
                        }.start();
                    } else {
                        com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
                    }
                }
            }

        }
    };

    /**
     * Runs only from loginCallback code 1. It reports the result twice, once as an auth broadcast
     * with the app service action and once as an EventBus post, then opens the main tab and
     * finishes this activity.
     */
    private void finishWithResult() {
        Intent intent = new Intent(BRExt.APP_SERVICE_ACTION);
        intent.putExtra("nofince", 168);
        intent.putExtra("check", true);
        BRExt.sendAuthBroadcast(getBaseActivity(), intent);

        Intent data = new Intent();
        data.putExtra("nofince", 168);
        EventBus.getDefault().postTo(169, data);

        AppController.showMainTab(getContext());
        getBaseActivity().finish(); // 完成并销毁当前Activity
    }

    /**
     * The dialog field is filled, titled and shown only while it is still null. The registration
     * result branch cancels it.
     */
    private void showProgress() {
        if (progressDialog9 == null) {
            progressDialog9 = getProgressDialog();
            progressDialog9.setTitle(R.string.public_process);
            progressDialog9.setCancelable(true);
            progressDialog9.show();
        }
    }

    /**
     * Every result first cancels the progress dialog. Code 1 calls ClientSession.onLoginSuccess
     * before finishWithResult. Codes 2, 3 and 4 open the login screen and finish the activity.
     * Other codes only close the dialog.
     */
    IntEventCallback loginCallback = new IntEventCallback() {
        @Override
        public void onIntEvent(int msg, Object result) {
            getProgressDialog().cancel();
            switch (msg) {
                case 1:
                    ClientSession.onLoginSuccess();
                    finishWithResult();
                    break;
                case 2:
                case 3:
                case 4:
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_login, null);
                    getBaseActivity().finish();// 完成并销毁当前Activity
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 检查密码与手机号
     */
    boolean checkPassword() {
        // Checks only for an empty password and then the phone format, with no strength rule. A
        // code can therefore be requested with a password that commit will still reject.
        final String password = pwdEdit.getText().toString().trim();
        final String name = phoneEdit.getText().toString().trim();
        if (StringUtils.isEmptySafe(password)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_tip);
            pwdEdit.requestFocus();
            pwdEdit.setSelection(pwdEdit.getText().length());
            return false;
        }

        if (!Validator.isMobilePhone(name)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            phoneEdit.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Left without logging in: the third-party session is dropped and the login screen opens.
        if (!UserSession.isLoggedIn()) {
            UserSession.clearSession(true);
            DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_login, null);
        }
    }
}
