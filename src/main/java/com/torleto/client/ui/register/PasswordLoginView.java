/*
 * Runs the password step of the login flow inside the register group activity. bindData inflates
 * the layout, masks the phone number, pre-fills the password field and then attaches listeners. A
 * password already stored in the group's groupDesc is kept in savedPassword, and the field shows
 * only a fixed mask; any edit to the field drops that saved value. On commit, checkPassword
 * validates typed input, the chosen password is written back to groupDesc, and login starts
 * ClientSession.login on a new thread. Results come back through loginCallback, and later errors
 * arrive as event 2 on navigationEventListener.
 */
package com.torleto.client.ui.register;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.api.ClientSession;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

/**
 * 密码登录 视图
 */
public class PasswordLoginView extends BaseDialogPresenter {
    /**
     * Both activity accessors return the hosting register group, so base-presenter helpers such as
     * the progress and confirm dialogs attach to that activity.
     */
    @Override
    public BaseActivity getBaseActivity() {
        return getRegisterGroup();
    }

    @Override
    public SuperActivity getActivity() {
        return getRegisterGroup();
    }

    /** 密码输入框 */
    EditText passwordInput;

    /** 清空密码按钮 */
    ImageView clearPwdButton;

    /** 密码可见切换按钮 */
    ImageView togglePwdButton;

    /** 手机号显示 */
    TextView phoneNumberText;

    /** 登录按钮 */
    TextView commitButton;

    /** 跳转验证码登录按钮 */
    TextView goCodeLoginButton;

    /** 跳转忘记密码按钮 */
    TextView forgetPwdButton;

    /** 密码是否可见 */
    private boolean pwdVisible = false;

    /** 保存的登录密码*/
    private String savedPassword = "";

    public PasswordLoginView(UiNewRegisiterGroup registerGroup) {
        super(registerGroup);
    }

    /**
     * Calls super.getBaseActivity() rather than the override above, because the override delegates
     * here and would otherwise recurse forever.
     */
    public UiNewRegisiterGroup getRegisterGroup() {
        return (UiNewRegisiterGroup) super.getBaseActivity();
    }

    /**
     * updateViews runs before bindListeners on purpose: the masked setText in updateViews would
     * otherwise fire the password watcher, which clears savedPassword.
     */
    @Override
    public void bindData(Object data) {
        // 加载布局
        inflateLayout(R.layout.view_login_pwd);

        // 初始化视图
        initViews();

        // 更新视图
        updateViews();

        // 绑定监听
        bindListeners();
    }

    /** 初始化视图控件 */
    private void initViews() {
        passwordInput = (EditText) findView(R.id.et_phone_pwd);
        togglePwdButton = (ImageView) findView(R.id.iv_open_pwd);
        clearPwdButton = (ImageView) findView(R.id.view_pwd_del);
        phoneNumberText = (TextView) findView(R.id.tv_phone_number);
        commitButton = (TextView) findView(R.id.commit);
        goCodeLoginButton = (TextView) findView(R.id.tv_go_code_login);
        forgetPwdButton = (TextView) findView(R.id.tv_go_forget_pwd);
    }

    /** 更新视图状态(手机号和密码) */
    private void updateViews() {
        // 更新手机号显示(隐藏中间4位)
        if (getRegisterGroup().groupName.length() >= 11) {
            // Hides the four characters at indexes 3 to 6, so "12345678901" is shown as
            // "123****8901"; names shorter than 11 characters leave the text view untouched.
            StringBuilder localStringBuilder = new StringBuilder(getRegisterGroup().groupName);
            localStringBuilder.replace(3, 7, "****");
            phoneNumberText.setText("" + localStringBuilder);
        }

        // 更新密码显示
        if (!StringUtils.isEmptySafe(getRegisterGroup().groupDesc)) {
            // The field gets a fixed 11-asterisk mask whatever the stored length, and the real
            // value stays only in savedPassword.
            passwordInput.setText("***********");
            savedPassword = getRegisterGroup().groupDesc;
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
        togglePwdButton.setOnClickListener(clickListener);
        clearPwdButton.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
        goCodeLoginButton.setOnClickListener(clickListener);
        forgetPwdButton.setOnClickListener(clickListener);

        // 密码输入监听
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs for every edit, including programmatic setText calls made after binding, so it
            // also fires from resume and from the clear button.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the field resets the group's isRecommended flag, which login later
                // passes to ClientSession.login.
                getRegisterGroup().isRecommended = false;
                // The clear and visibility buttons are shown only while the field holds text; an
                // empty or null sequence hides both.
                if ((s != null) && (!"".equals(s.toString()))) {
                    clearPwdButton.setVisibility(View.VISIBLE);
                    togglePwdButton.setVisibility(View.VISIBLE);
                } else {
                    clearPwdButton.setVisibility(View.INVISIBLE);
                    togglePwdButton.setVisibility(View.INVISIBLE);
                }
                // Editing the mask means the user is typing a new password, so the stored one is
                // dropped; onCommitClicked and checkPassword then fall back to the typed text.
                savedPassword = "";
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // 监听事件回调
        getRegisterGroup().setEventListener(navigationEventListener);
    }

    /** 统一处理点击事件 */
    private void onClickInternal(View v) {
        switch (v.getId()) {
            case R.id.bar_title_action_back:
                getRegisterGroup().selectTab(0);
                break;
            case R.id.iv_open_pwd:
                // pwdVisible and the icon flip together, and the field's input type switches
                // between the two fixed values for hidden and shown text.
                if (pwdVisible) {
                    pwdVisible = false;
                    togglePwdButton.setImageResource(R.drawable.ico_look_input);
                    passwordInput.setInputType(0x81);
                    Editable text = passwordInput.getText();
                    // Moves the cursor to the end of the text after the input type changes, so
                    // typing continues from the end.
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
                // Emptying the field also triggers the watcher, which hides both buttons and
                // clears savedPassword.
                passwordInput.setText("");
                togglePwdButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.commit:
                onCommitClicked();
                break;
            case R.id.tv_go_code_login:
                getRegisterGroup().selectTab(2);
                break;
            case R.id.tv_go_forget_pwd:
                // Opens the VGetPwd view on top of the register group with no extra data.
                ViewNavigator.getInstance().startView(ViewType.VGetPwd, getRegisterGroup(), null);
                break;
        }
    }

    /** 导航事件监听 */
    IntEventCallback navigationEventListener = new IntEventCallback() {
        public void onIntEvent(int what, Object data) {
            switch (what) {
                // Event 2 carries an Integer error code; any other payload type is ignored.
                case 2:
                    if (data instanceof Integer) {
                        showLoginError(((Integer) data).intValue());
                    }
                    break;
            }
        }
    };

    /** 提交登录按钮处理 */
    private void onCommitClicked() {
        // 隐藏键盘
        UiUtils.hideKeyboardFor((Activity) getRegisterGroup(), (View) passwordInput);

        // Validation failures have already shown a tip and refocused the field, so nothing more is
        // done here.
        if (checkPassword()) {
            // 处理保存的密码
            if (StringUtils.isEmptySafe(savedPassword)) {
                getRegisterGroup().groupDesc = passwordInput.getText().toString();
            } else {
                getRegisterGroup().groupDesc = savedPassword;
            }

            if (NetworkState.isNetworkReady()) {
                login();
            } else {
                com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getRegisterGroup());
            }
        }
    }

    /** 校验密码输入 */
    boolean checkPassword() {
        String inputPassword = passwordInput.getText().toString().trim();

        // 没有保存的密码时检查密码规则
        if (TextUtils.isEmpty(savedPassword)) {
            // Length is checked on the trimmed text: 5 characters gets one tip, 17 gets another,
            // and 6 to 16 letters or digits pass. These checks are skipped whenever a saved
            // password exists.
            if (inputPassword.length() < 6) {
                DialogHelper.showTipById(getRegisterGroup(), R.string.user_login_pwd_error);
                passwordInput.requestFocus();
                return false;
            }

            if (inputPassword.length() > 16) {
                DialogHelper.showTipById(getRegisterGroup(), R.string.login_input_pwd_error);
                passwordInput.requestFocus();
                return false;
            }

            if (!Validator.isLettersOrDigits(inputPassword)) {
                DialogHelper.showTipById(getRegisterGroup(), R.string.login_input_pwd_error);
                passwordInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    /** 执行登录操作 */
    void login() {
        // The progress dialog stays up until loginCallback cancels it on the first result code.
        getProgressDialog().setTitle(R.string.user_logining_tip);
        getProgressDialog().show();

        // 注册回调
        ClientSession.setLoginListener(true, loginCallback);

        // ClientSession.login runs on a new thread and reads groupName, groupDesc and
        // isRecommended from the group as they are when the thread runs.
        new Thread() {
            public void run() {
                ClientSession.getInstance()
                        .login(
                                getRegisterGroup().groupName,
                                getRegisterGroup().groupDesc, true, false,
                                getRegisterGroup().isRecommended, false, false);
            }
        }.start();
    }

    /** 登录网络回调处理 */
    IntEventCallback loginCallback = new IntEventCallback() {

        @Override
        public void onIntEvent(int code, Object data) {
            // The progress dialog is dismissed for every code, including codes this switch does
            // not handle.
            getProgressDialog().cancel();
            switch (code) {
                case 1:
                    // Codes 1 to 4 each end the attempt and unregister the callback; code 7 leaves
                    // it registered.
                    ClientSession.clearLoginListener();
                    // 通知注册完成
                    getRegisterGroup().notifyRegisterFinished();
                    break;
                case 2:
                case 4:
                    ClientSession.clearLoginListener();
                    // Any confirm dialog still showing is dismissed before the same instance is
                    // reconfigured and shown again.
                    getConfirmDialog().cancel();
                    PickDialog dialog = getConfirmDialog();
                    dialog.setTitle(R.string.diao_title_string);
                    dialog.setIcoType(DialogsIco.Logo);
                    dialog.setCancelable(true);
                    dialog.setButtonsWithListener(DialogType.ok, null);
                    // A null payload shows the timeout text, a blank payload shows the generic
                    // response text, and anything else shows the payload's own text.
                    if (data == null) {
                        dialog.setMessageRes(R.string.http_network_timerout);
                    } else {
                        dialog.setMessage(StringUtils.isEmptySafe(data.toString()) ? com.torleto.platform.tools.UiUtils.getString(R.string.http_network_response) : data.toString());
                    }
                    dialog.show();
                    break;
                case 3:
                    ClientSession.clearLoginListener();
                    getConfirmDialog().cancel();
                    dialog = getConfirmDialog();
                    dialog.setTitle(R.string.diao_title_string);
                    dialog.setIcoType(DialogsIco.Logo);
                    dialog.setCancelable(true);
                    dialog.setButtonsWithListener(DialogType.ok, null);
                    dialog.setMessageRes(R.string.http_network_timerout);
                    dialog.show();
                    break;
                case 7:
                    // Code 7 moves the group to tab 5 without clearing the login listener.
                    getRegisterGroup().selectTab(5);
                    break;
            }
        }
    };

    @Override
    public void resume() {
        super.resume();
        // 恢复密码显示
        if (!StringUtils.isEmptySafe(getRegisterGroup().groupDesc)) {
            // Runs after the watcher is bound, so setText first clears savedPassword through
            // onTextChanged, and only then is it assigned; reversing these two lines would lose
            // the saved password.
            passwordInput.setText("***********");
            savedPassword = getRegisterGroup().groupDesc;
        } else {
            passwordInput.setText("");
            savedPassword = "";
        }

        // Drops focus so the masked field is not left in edit mode when the view returns.
        passwordInput.clearFocus();

        // 更新手机号显示(隐藏中间4位)
        if (getRegisterGroup().groupName.length() >= 11) {
            StringBuilder builder = new StringBuilder(getRegisterGroup().groupName);
            builder.replace(3, 7, "****");
            // Guards against resume running before bindData has looked up the text view.
            if (phoneNumberText != null) {
                phoneNumberText.setText("" + builder);
            }
        }
    }

    /** 显示登录错误提示 */
    void showLoginError(final int errorCode) {
        String errorMessage = null;

        // Codes 1 and 2 share the kick message, 3 uses the token message, and 4 uses the server
        // message; 0 and any other code show nothing.
        switch (errorCode) {
            case 0:
                return;
            case 1:
            case 2:
                errorMessage = UiUtils.formatString(R.string.login_try_tip_kick);
                break;
            case 3:
                errorMessage = UiUtils.formatString(R.string.login_try_tip_token);
                break;
            case 4:
                errorMessage = UiUtils.getString(R.string.login_try_tip_server);
                break;
            default:
                return;
        }

        // 投递显示提示
        if (!TextUtils.isEmpty(errorMessage)) {
            final String finalErrorMessage = errorMessage;
            // The dialog is shown through post2 rather than directly, so it is shown from a posted
            // task instead of inside the event callback.
            post2(new Runnable() {
                public void run() {
                    DialogHelper.showOkDialog(getContext(), finalErrorMessage);
                }
            });
        }
    }
}
