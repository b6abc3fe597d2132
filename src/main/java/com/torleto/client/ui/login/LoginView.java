/*
 * Drives the account-and-password login screen and hands off to third-party login. bindData builds
 * the views and listeners, fills in the last saved account, asks for phone-state and storage
 * permissions, and shows a tip chosen by the "model" intent extra. Password login validates the
 * fields and then calls ClientSession login on a background thread. QQ results arrive through
 * onActivityResult and event 171 arrives on the event bus, and both paths end in
 * startThirdPartyLogin. Each attempt registers loginListener with ClientSession first, and that
 * listener opens the main tab, shows an error dialog, or moves to a binding or registration
 * screen.
 */
package com.torleto.client.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppConfig;
import com.raldedor.packet.R;
import com.raldedor.packet.wxapi.WXApiHelper;
import com.torleto.client.api.ClientSession;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.model.param.ThirdLoginInfo;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.platform.BRExt;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.platform.share.QqShare;
import com.torleto.client.platform.share.UiListenerAdapter;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.events.piping.ThreadMode;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.AppLogs;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Presenter for the login screen on top of BaseDialogPresenter, whose inherited helpers (findView,
 * getBaseActivity, getProgressDialog, getConfirmDialog, registerListener) every method here relies
 * on.
 */
public class LoginView extends BaseDialogPresenter {

    public LoginView(BaseActivity context) {
        super(context);
    }

    /**
     * 按钮
     */
    private TextView commitButton;// 登录
    private TextView codeLoginText;// 验证码登录1
    private TextView codeLoginText2;// 验证码登录2
    private ImageView openPwdIcon;// 眼睛
    private TextView forgetPwdText;// 忘记密码
    /**
     * 输入框
     */
    private EditText userNameInput;// 手机账号
    private EditText pwdInput;// 密码
    /**
     * When non-empty, submitLogin sends this value instead of the typed password, and checkInput
     * skips all password checks. It is loaded from the saved user, and any edit to either field or
     * a tap on the password delete icon resets it to empty.
     */
    private String savedPwdToken = "";// 密码令牌
    /**
     * Toggled by the eye icon; it decides which input type and icon the next tap switches to.
     */
    boolean pwdVisible = false;//密码可见

    private LinearLayout wxLoginButton;//微信登录
    private LinearLayout wxLoginButton2;//微信登录
    private LinearLayout qqLoginButton;//QQ登录
    private RelativeLayout commonLoginLayout;
    private RelativeLayout wxLoginLayout;
    private ImageView userNameDelIcon, pwdDelIcon;//删除

    private String loginUserName, loginPassword;
    private ExtendedUserDetail userModel;
    /**
     * sessionFlag and thirdLoginFlag start from the saved user's locked and muted fields and are
     * passed unchanged into ClientSession login. A password edit clears both, and a username edit
     * clears only thirdLoginFlag. exitPressed stays true for 2000 ms after the first back press.
     */
    private boolean sessionFlag = false, exitPressed = false, thirdLoginFlag = false;
    /**
     * Boxed Boolean kept as an Object. startThirdPartyLogin synchronizes on it and casts it back
     * to test it, and loginListener sets it back to false on results 1 to 4.
     */
    private Object loginBusy = false;

    @Override
    public void bindData(Object obj) {
        // The order matters: the layout must exist before bindViews looks up views, every later
        // step dereferences those view fields, and fillSavedAccount runs after the text watchers
        // are attached so its setText calls go through them.
        inflateLayout(R.layout.view_user_login);
        bindViews();
        updateLayoutVisibility();
        bindClickListeners();
        registerPipingListeners();
        fillSavedAccount();

        // When the permission request calls back, the keyboard is opened and focus is placed on
        // the username field.
        PermissionManager.from(getBaseActivity()).
                withPhoneState().withStorage().setListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(final int nofince, Object obj,
                                      Object obj1, Object obj2) {
                //打开键盘至开始输入
                com.torleto.platform.tools.UiUtils.showKeyboard(getBaseActivity(), userNameInput);
                userNameInput.requestFocus();
            }
        }).request();

        // Main-thread subscription to event id 168; receiving that id calls markFinished. Because
        // it is handed to registerListener, the base presenter holds it alongside the one from
        // registerPipingListeners.
        final SubscriptionRegistry r = new SubscriptionRegistry();
        r.subscribe(168, ThreadMode.MAIN, new IdEventCallback() {
            @Override
            public void onEvent(Integer n, Object o, Object o1) {

                int nF = n;

                if (nF == 168)
                    markFinished();
            }
        });
        registerListener(r);

        // A launch without the "model" extra yields 0, which showLoginTip ignores, so no tip
        // appears.
        int errorCode = getIntent2().getIntExtra("model", 0);
        showLoginTip(errorCode);
    }

    /**
     * 获取组件
     */
    void bindViews() {
        commonLoginLayout = findView(R.id.layout_common_login);
        wxLoginLayout = findView(R.id.layout_wx_login);
        commitButton = findView(R.id.commit);
        openPwdIcon = findView(R.id.iv_open_pwd);
        codeLoginText = findView(R.id.tv_code_login);
        codeLoginText2 = findView(R.id.tv_code_login2);
        forgetPwdText = findView(R.id.sys_login_fored_pwd);
        userNameInput = findView(R.id.sys_login_username_input);
        pwdInput = findView(R.id.sys_login_pwd_input);
        userNameDelIcon = findView(R.id.sys_login_username_del);
        pwdDelIcon = findView(R.id.sys_login_pwd_del);
        wxLoginButton = findView(R.id.btn_wx_login);
        wxLoginButton2 = findView(R.id.btn_wx_login2);
        qqLoginButton = findView(R.id.btn_qq_login);
        privateText = findView(R.id.tv_login_private);

        // The agreement text is rendered through FaceHelper with the default face set and a
        // LinkTagHandler that handles the tags inside the login_private string.
        textTagHelper = new LinkTagHandler(getContext());
        FaceHelper.setFaceTextByGroup(null, privateText,
                com.torleto.platform.tools.UiUtils.getString(R.string.login_private),
                getFaceConfig(FaceType.DefaultFace), textTagHelper);
    }

    private TextView privateText;// 服务及隐私协议

    private LinkTagHandler textTagHelper = null;
    FaceImageGetter faceConfig = null;

    /**
     * Creates one FaceImageGetter lazily and reuses it on every later call. The type argument is
     * not read, and the size is set back to 25 by 25 on each call.
     */
    FaceImageGetter getFaceConfig(FaceType type) {
        if (faceConfig == null) {
            faceConfig = new FaceImageGetter(false);
        }

        faceConfig.setLargeSize(25, 25);
        return faceConfig;
    }

    /**
     * 设置显示与隐藏的组件
     */
    private void updateLayoutVisibility() {
        // 根据渠道决定是否显示QQ登录
        if (ChannelVersionGate.isChannel1016()) {
            // Only the QQ button depends on the channel; both WeChat buttons stay bound and
            // clickable whichever layout is shown.
            qqLoginButton.setVisibility(View.GONE);
        } else {
            qqLoginButton.setVisibility(View.VISIBLE);
        }

        // 初始化控件显示
        commonLoginLayout.setVisibility(View.VISIBLE);
        wxLoginLayout.setVisibility(View.GONE);
    }

    /**
     * 注册点击事件
     */
    private void bindClickListeners() {
        // One listener serves every clickable view and dispatches on the view id. Ids not listed
        // in the switch do nothing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int resId = v.getId();
                Editable content;
                switch (resId) {
                    // 忘记密码，跳转到忘记密码页面
                    case R.id.sys_login_fored_pwd:
                        ViewNavigator.getInstance().startView(ViewType.VGetPwd, getBaseActivity(), null);
                        break;
                    //提交登录
                    case R.id.commit:
                        submitLogin();
                        break;
                    //验证码登录
                    case R.id.tv_code_login:
                    case R.id.tv_code_login2:
                        // Both code-login links open the phone message login view and finish this
                        // activity, so this screen is not left on the back stack.
                        ViewNavigator.getInstance().startView(ViewType.VPhoneMsgLogin, getBaseActivity(), null);
                        getBaseActivity().finish();
                        break;
                    //微信登录
                    case R.id.btn_wx_login:
                    case R.id.btn_wx_login2:
                        // The login buttons stay disabled until onActivityResult, event 173 or
                        // startThirdPartyLogin enables them again. If WeChat is missing, only a
                        // tip is shown and the buttons are untouched.
                        if (WXApiHelper.isWeChatInstalled(getContext())) {
                            setLoginButtonsEnabled(false);
                            WXApiHelper.sendLoginAuth(getContext());
                        } else {
                            DialogHelper.showTipById(getContext(), R.string.no_wx);
                        }
                        break;
                    //QQ登录
                    case R.id.btn_qq_login:
                        // loginListener is registered before the QQ login starts. The QQ result
                        // comes back through onActivityResult, which enables the buttons again.
                        ClientSession.setLoginListener(true, loginListener);
                        setLoginButtonsEnabled(false);
                        QqShare.getInstance().login(getBaseActivity());
                        break;
                    //密码可见
                    case R.id.iv_open_pwd:
                        // Each branch swaps the input type and icon, then puts the cursor back at
                        // the end of the current text so the caret does not jump while the
                        // password is revealed or hidden.
                        if (pwdVisible) {
                            pwdVisible = false;
                            openPwdIcon.setImageResource(R.drawable.ico_look_input_while);
                            pwdInput.setInputType(
                                    InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            content = pwdInput.getText();
                            Selection.setSelection(content, content.length());
                        } else {
                            pwdVisible = true;
                            openPwdIcon.setImageResource(R.drawable.ico_look_input_s);
                            pwdInput.setInputType(
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            content = pwdInput.getText();
                            Selection.setSelection(content, content.length());
                        }
                        break;
                    //清除密码
                    case R.id.sys_login_pwd_del:
                        // Clearing the field also drops the saved token, so the next submit
                        // requires a typed password of 6 to 16 letters or digits.
                        pwdInput.setText("");
                        savedPwdToken = "";
                        pwdDelIcon.setVisibility(View.INVISIBLE);
                        break;
                    //清除用户名
                    case R.id.sys_login_username_del:
                        userNameInput.setText("");
                        userNameDelIcon.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        };
        openPwdIcon.setOnClickListener(listener);
        userNameDelIcon.setOnClickListener(listener);
        pwdDelIcon.setOnClickListener(listener);
        forgetPwdText.setOnClickListener(listener);
        codeLoginText.setOnClickListener(listener);
        codeLoginText2.setOnClickListener(listener);
        commitButton.setOnClickListener(listener);
        wxLoginButton.setOnClickListener(listener);
        wxLoginButton2.setOnClickListener(listener);
        qqLoginButton.setOnClickListener(listener);

        // Runs on every change, including setText from code. Any edit therefore drops the saved
        // token and both flags; a saved credential survives only while its masked placeholder is
        // left untouched.
        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                sessionFlag = false;
                thirdLoginFlag = false;
                if (arg0 != null && !"".equals(arg0.toString())) {
                    pwdDelIcon.setVisibility(View.VISIBLE);
                } else {
                    pwdDelIcon.setVisibility(View.INVISIBLE);
                }
                savedPwdToken = "";
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Editing the account makes the saved token and thirdLoginFlag invalid. When a saved user
        // was loaded, the password field is also emptied, which in turn fires the password
        // watcher.
        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
                if (arg0 != null && !"".equals(arg0.toString())) {
                    userNameDelIcon.setVisibility(View.VISIBLE);
                } else {
                    userNameDelIcon.setVisibility(View.INVISIBLE);
                }
                savedPwdToken = "";
                thirdLoginFlag = false;
                if (userModel != null) {
                    pwdInput.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // The two focus listeners show a delete icon only while its field has focus and non-blank
        // trimmed text; losing focus always hides it.
        pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!"".equals(pwdInput.getText().toString().trim())) {
                        pwdDelIcon.setVisibility(View.VISIBLE);
                    } else {
                        pwdDelIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    pwdDelIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        userNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!"".equals(userNameInput.getText().toString().trim())) {
                        userNameDelIcon.setVisibility(View.VISIBLE);
                    } else {
                        userNameDelIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    userNameDelIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 提交登录
     */
    private void submitLogin() {
        // The password comes from savedPwdToken when one is held, otherwise from the field. For
        // example, after a saved account is filled in, the field shows asterisks but the token is
        // what gets sent. The commit button stays disabled until loginListener enables it again on
        // a failure result.
        com.torleto.platform.tools.UiUtils.hideKeyboardFor(getBaseActivity(), userNameInput);
        if (checkInput()) {// 检查密码与用户名是否合法
            loginUserName = userNameInput.getText().toString();
            if (StringUtils.isEmptySafe(savedPwdToken)) {
                loginPassword = pwdInput.getText().toString();
            } else {
                loginPassword = this.savedPwdToken;
            }
            // 检查网络连接
            if (NetworkState.isNetworkReady()) {
                // 设置登录按钮不可用
                commitButton.setEnabled(false);
                startLoginThread();
            } else {
                UiUtils.showNetworkPromptDefault(getBaseActivity());
            }
        }
    }

    /**
     * 检查输入信息合法性
     */
    boolean checkInput() {
        // Both fields are trimmed first. The username must be at least 6 characters and
        // alphanumeric. The password is checked only when no saved token is held, and must be 6 to
        // 16 characters of letters or digits. For example, "abc12" fails on length before the
        // alphanumeric check runs. Each failure shows a tip, moves focus to the failing field and
        // returns false.
        String username = userNameInput.getText().toString().trim();
        String password = pwdInput.getText().toString().trim();
        if (username.length() < 6) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            userNameInput.requestFocus();
            pwdInput.clearFocus();
            return false;
        }
        if (!Validator.isAlphanumeric(username)) {
            DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
            userNameInput.requestFocus();
            pwdInput.clearFocus();
            return false;
        }
        if (TextUtils.isEmpty(savedPwdToken)) {
            if (password.length() < 6) {
                DialogHelper.showTipById(getBaseActivity(), R.string.user_login_pwd_error);
                pwdInput.requestFocus();
                userNameInput.clearFocus();
                return false;
            } else if (password.length() > 16) {
                DialogHelper.showTipById(getBaseActivity(), R.string.login_input_pwd_error);
                pwdInput.requestFocus();
                userNameInput.clearFocus();
                return false;
            } else if (!Validator.isLettersOrDigits(password)) {
                DialogHelper.showTipById(getBaseActivity(), R.string.login_input_pwd_error);
                pwdInput.requestFocus();
                userNameInput.clearFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * 自动填充上次输入的帐号
     */
    private void fillSavedAccount() {
        if (userNameInput != null) {
            // Passing null loads the last stored user; when none exists, only the delete-icon
            // handling below runs.
            userModel = ClientUserManager.loadLastUser(null);// 读取已保存的用户信息
            if (userModel != null) {
                if (userModel.roomName != null) {
                    // This setText fires the username watcher, which clears savedPwdToken and
                    // thirdLoginFlag and, because userModel is already set, empties the password
                    // field.
                    userNameInput.setText(userModel.roomName);
                }
                if (pwdInput != null && userModel.roomCover != null
                        && !StringUtils.isEmptySafe(userModel.roomCover)) {
                    // The placeholder is written before the token is assigned, because setText
                    // fires the password watcher, which would reset savedPwdToken to empty if the
                    // order were reversed.
                    pwdInput.setText("***********");
                    savedPwdToken = userModel.roomCover;
                }
                // The flags are read last for the same reason: each setText above resets them
                // through the watchers.
                sessionFlag = userModel.locked;
                thirdLoginFlag = userModel.muted;
            }
            // The password delete icon is always hidden after filling. The username icon is shown
            // only when that field already has focus, and then the cursor is moved to the end of
            // the filled text.
            pwdDelIcon.setVisibility(View.GONE);
            if (!userNameInput.isFocused()) {
                userNameDelIcon.setVisibility(View.GONE);
            }
            if (userNameInput.isFocused()) {
                userNameInput.setSelection(userNameInput.getText().length());//有内容的话焦点放到末尾
                userNameDelIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 启动登录操作线程
     */
    void startLoginThread() {
        // The progress dialog is shown and the listener registered on the calling thread before
        // the worker starts, so a fast result still reaches loginListener.
        getProgressDialog().setTitle(R.string.user_logining_tip);
        getProgressDialog().show();
        ClientSession.setLoginListener(true, loginListener);
        new Thread() {
            @Override
            public void run() {
                // The thread gets its name only when PlatformContext reports a logged-in state;
                // otherwise it keeps its default name.
                if (PlatformContext.isLoggedIn())
                    setName("JTY-MUserLogin");
                // The blocking login call runs off the UI thread and passes the current
                // sessionFlag and thirdLoginFlag between fixed boolean arguments.
                ClientSession.getInstance().login(loginUserName, loginPassword,
                        true, false, sessionFlag, thirdLoginFlag, false);
            }
        }.start();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 登录返回结果监听
    ///////////////////////////////////////////////////////////////////////////
    IntEventCallback loginListener = new IntEventCallback() {
        // The progress dialog is cancelled for every id. Ids 1 to 6 each clear the listener from
        // ClientSession, while any other id leaves it registered and changes nothing else.
        @Override
        public void onIntEvent(int nEventId, Object obj) {
            LoginView.this.getProgressDialog().cancel();

            switch (nEventId) {
                case 1:
                    loginBusy = false;// 正常结束
                    ClientSession.clearLoginListener();
                    onLoginSuccess();// 登录成功
                    break;
                // For 2 and 4, a null obj shows the timeout message, an obj whose text is empty
                // shows the generic network-response string, and any other obj has its text shown
                // as is.
                case 2:
                case 4:
                    loginBusy = false;// 正常结束
                    ClientSession.clearLoginListener();
                    commitButton.setEnabled(true);
                    getConfirmDialog().cancel();
                    PickDialog dialog = getConfirmDialog();
                    dialog.setTitle(R.string.diao_title_string);
                    dialog.setIcoType(DialogsIco.Logo);
                    dialog.setCancelable(true);
                    dialog.setButtonsWithListener(DialogType.ok, null);
                    if (obj == null) {
                        dialog.setMessageRes(R.string.http_network_timerout);
                    } else {
                        dialog.setMessage(StringUtils.isEmptySafe(obj.toString()) ? com.torleto.platform.tools.UiUtils.getString(R.string.http_network_response) : obj.toString());
                    }
                    dialog.show();

                    break;
                // Same dialog as above, but it always uses the timeout message and ignores obj.
                case 3:
                    loginBusy = false;// 正常结束
                    ClientSession.clearLoginListener();
                    commitButton.setEnabled(true);
                    getConfirmDialog().cancel();
                    PickDialog dialogTimeOut = getConfirmDialog();
                    dialogTimeOut.setTitle(R.string.diao_title_string);
                    dialogTimeOut.setIcoType(DialogsIco.Logo);
                    dialogTimeOut.setCancelable(true);
                    dialogTimeOut.setButtonsWithListener(DialogType.ok, null);
                    dialogTimeOut.setMessageRes(R.string.http_network_timerout);
                    dialogTimeOut.show();

                    break;
                // obj is serialized to JSON for the phone-binding view, and this activity is
                // finished.
                case 5:
                    ViewNavigator.getInstance().startView(ViewType.VThirdPhoneBind, getContext(), IntentFactory.objIntent(JsonUtils.toJsonString(obj)));
                    ClientSession.clearLoginListener();
                    getBaseActivity().finish();
                    break;
                case 6:// 跳转到注册页面
                    // With a LoginParam, the second argument to sourceIndexObjIntent is chosen as
                    // follows: 0 when isValidPhone fails; 2 when accessToken and smsCode are
                    // non-empty and channel and lastSendTime are both positive; 1 otherwise. Any
                    // other obj sends the trimmed username and the raw password text instead.
                    if (obj instanceof LoginParam) {
                        LoginParam loginParam = (LoginParam) obj;
                        if (!loginParam.isValidPhone()) {
                            DeepLinkRouter.navigate(getBaseActivity(),
                                    ServerTag.open_reg,
                                    IntentFactory.sourceIndexObjIntent(0, 0, JsonUtils.toJsonString(obj)));
                        } else if (!StringUtils.isEmptySafe(loginParam.accessToken)
                                && loginParam.channel > 0
                                && !StringUtils.isEmptySafe(loginParam.smsCode)
                                && loginParam.lastSendTime > 0) {
                            DeepLinkRouter.navigate(getBaseActivity(),
                                    ServerTag.open_reg,
                                    IntentFactory.sourceIndexObjIntent(0, 2, JsonUtils.toJsonString(obj)));
                        } else {
                            DeepLinkRouter.navigate(getBaseActivity(),
                                    ServerTag.open_reg,
                                    IntentFactory.sourceIndexObjIntent(0, 1, JsonUtils.toJsonString(obj)));
                        }
                    } else {
                        //跳转到注册页面
                        DeepLinkRouter.navigate(getBaseActivity(),
                                ServerTag.open_reg,
                                IntentFactory.contentPwdIntent(userNameInput.getText().toString().trim(),
                                        pwdInput.getText().toString()));
                    }
                    ClientSession.clearLoginListener();
                    getBaseActivity().finish();
                    break;
            }
        }

    };

    /**
     * The only message it handles is what 1, which onKey sends 2000 ms after the first back press
     * to close the exit window.
     */
    private Handler exitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                exitPressed = false;
            }
        }
    };

    /**
     * 登录成功处理
     */
    private void onLoginSuccess() {

        // 发送登录成功广播
        Intent intent = new Intent(BRExt.APP_SERVICE_ACTION);
        intent.putExtra("nofince", 168);
        intent.putExtra("check", true);
        BRExt.sendAuthBroadcast(getBaseActivity(), intent);

        Intent mI = new Intent();
        mI.putExtra("nofince", 168);
        EventBus.getDefault().postTo(169, mI);

        AppController.showMainTab(getContext());
        getBaseActivity().finish();
    }

    /**
     * 显示登录失败提示
     */
    void showLoginTip(int state) {
        // Values 1 and 2 share one message, 3 and 4 each have their own, and anything else,
        // including the default 0, returns without a dialog. An empty resolved string is also
        // skipped. The dialog is passed to post2 as a Runnable instead of being shown inside
        // bindData.
        String msg;
        switch (state) {
            case 1:
            case 2:
                msg = com.torleto.platform.tools.UiUtils.formatString(R.string.login_try_tip_kick);
                break;
            case 3:
                msg = com.torleto.platform.tools.UiUtils.formatString(R.string.login_try_tip_token);
                break;
            case 4:
                msg = com.torleto.platform.tools.UiUtils.getString(R.string.login_try_tip_server);
                break;
            default:
                return;
        }
        if (TextUtils.isEmpty(msg))
            return;
        final String message = msg;
        post2(new Runnable() {
            public void run() {
                UiUtils.showMessageDialog(getBaseActivity(), message);
            }
        });
    }

    /**
     * The busy check and the set to true happen together under the lock, so a second call while a
     * login is pending returns at once. The ClientSession call runs from the dispatcher callback,
     * and the buttons are enabled right after it is scheduled.
     */
    private synchronized void startThirdPartyLogin(final ThirdLoginInfo info) {
        synchronized (loginBusy) {
            if ((Boolean) loginBusy) {
                return;// 正在登录中，不再处理
            }
            loginBusy = true;
        }
        ClientSession.setLoginListener(true, loginListener);
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                ClientSession.getInstance().thirdPartyLogin(true, info);
            }
        });
        dispatcher.dispatchDeferred();
        setLoginButtonsEnabled(true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 第三方工具回调
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The buttons are enabled again for every result, including cancelled ones. Only RESULT_OK
        // with one of the three listed request codes goes on to the QQ handling.
        super.onActivityResult(requestCode, resultCode, data);

        setLoginButtonsEnabled(true);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11101:
                case 10103:
                case 10104:
                    final Tencent tencent = Tencent.createInstance(AppConfig.qqAppId, getBaseActivity());
                    final ThirdLoginInfo thirdInfo = new ThirdLoginInfo();
                    Tencent.handleResultData(data, new UiListenerAdapter() {
                        @Override
                        public void onComplete(Object response) {
                            super.onComplete(response);
                            // The openid, access_token and expires_in fields are copied into the
                            // Tencent instance and thirdInfo. A missing field throws, which is
                            // logged, but the user-info request below still runs.
                            JSONObject jsonObjectResult = JsonUtils.parseJsonObject(response.toString());
                            if (jsonObjectResult != null) {
                                try {
                                    String openId = jsonObjectResult.getString("openid");
                                    String accessToken = jsonObjectResult.getString("access_token");
                                    String expiresIn = jsonObjectResult.getString("expires_in");
                                    tencent.setOpenId(openId);
                                    tencent.setAccessToken(accessToken, expiresIn);
                                    thirdInfo.useQq();
                                    thirdInfo.markOpenApp();
                                    thirdInfo.setOpenId(openId);

                                } catch (JSONException e) {
                                    AppLogs.logException(e);
                                }
                            }
                            QQToken mQQAuth = tencent.getQQToken();
                            UserInfo info = new UserInfo(getBaseActivity(), mQQAuth);
                            // The user-info request uses the token set above. A non-null response
                            // is attached to thirdInfo and login begins; errors and cancels are
                            // ignored.
                            info.getUserInfo(new UiListenerAdapter() {
                                @Override
                                public void onComplete(Object response) {
                                    try {
                                        if (response != null) {
                                            if (thirdInfo != null) {
                                                thirdInfo.setExtra(response);
                                                startThirdPartyLogin(thirdInfo);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        AppLogs.logException(e);
                                    }
                                }

                                @Override
                                public void onError(UiError uiError) {

                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }

                        @Override
                        public void onError(UiError error) {
                            super.onError(error);
                        }

                        @Override
                        public void onCancel() {
                            super.onCancel();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * 注册广播接收者
     */
    private void registerPipingListeners() {
        // Only Intent payloads on event 170 are handled, switched on their nofince extra. 171
        // parses a ThirdLoginInfo from the JSON "obj" extra and starts login only when parsing
        // gives non-null, 173 enables the buttons, and other values are ignored.
        SubscriptionRegistry r = new SubscriptionRegistry();
        r.subscribe(170, new IdEventCallback() {
            @Override
            public void onEvent(Integer n, Object o, Object o1) {

                if (o instanceof Intent) {
                    Intent intent = (Intent) o;
                    int type = intent.getIntExtra("nofince", -1);
                    switch (type) {
                        case 171:
                            // 第三方授权成功，开始登录
                            ThirdLoginInfo info = JsonUtils.parseObject(intent.getStringExtra("obj"),
                                    ThirdLoginInfo.class);
                            if (info != null) {
                                startThirdPartyLogin(info);
                            }
                            break;
                        case 173:
                            setLoginButtonsEnabled(true);
                            break;
                    }
                }
            }
        });
        super.registerListener(r);
    }

    /**
     * 设置各登录按钮是否可用
     */
    private void setLoginButtonsEnabled(boolean enabled) {
        wxLoginButton.setEnabled(enabled);
        wxLoginButton2.setEnabled(enabled);
        qqLoginButton.setEnabled(enabled);
        if (commitButton != null) {
            commitButton.setEnabled(enabled);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * The first back press shows the exit tip, consumes the key and arms the 2000 ms reset. A
     * second press inside that window finishes AppController.mainTab and then falls through to the
     * default key handling. For example, two presses 1.5 s apart exit, while two presses 3 s apart
     * only show the tip twice.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // 拦截back设定
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!exitPressed) {
                exitPressed = true;
                DialogHelper.showTipById(getContext(), R.string.app_exit);
                exitHandler.sendEmptyMessageDelayed(1, 2000L);
                return true;
            } else {
                AppController.mainTab.finish();// 退出应用
            }
        }
        return super.onKey(keyCode, event);
    }

    @Override
    public void restart() {
        super.restart();
        // Refilling goes through the same watcher sequence as in bindData, so any typed text is
        // replaced by the stored account and token again.
        fillSavedAccount();// 重新加载用户名密码
    }

}
