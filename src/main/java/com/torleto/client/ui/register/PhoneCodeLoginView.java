/*
 * Runs the phone-verification-code step of the login flow inside the register group activity.
 * Tapping send runs ConfigService.requestVerificationCode through an EventDispatcher. A successful
 * send records the time in AppSettings and starts a countdown on the group's messageHandler,
 * ticking through event 0 on navigationEventListener until the send button is re-enabled. On
 * commit, a 6-character code becomes the group's groupDesc and is passed to ClientSession.login on
 * a new thread, with the outcome handled by networkCallback. pause stops the countdown messages,
 * and resume rebuilds the countdown from the stored send time.
 */
package com.torleto.client.ui.register;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.ConfigService;
import com.torleto.client.config.AppSettings;
import com.torleto.client.model.param.CodeRequest;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

/**
 * 手机验证码登录 视图
 */
public class PhoneCodeLoginView extends BaseDialogPresenter {

    /**
     * Both activity accessors return the hosting register group, so base-presenter helpers and
     * dialogs attach to it.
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
    EditText codeInput;

    /** 发送验证码按钮 */
    TextView sendCodeButton;

    /** 手机号显示 */
    TextView phoneNumberText;

    /** 登录按钮 */
    TextView commitButton;

    /** 跳转密码登录按钮 */
    TextView goPwdLoginButton;

    /**
     * Seconds left before the send button is re-enabled; it is reset to 60 on a successful send
     * and recomputed from the stored send time in resume.
     */
    private int countdownSeconds = 60;

    public PhoneCodeLoginView(UiNewRegisiterGroup registerGroup) {
        super(registerGroup);
    }

    /**
     * Uses super.getBaseActivity() because the overridden getBaseActivity delegates back here and
     * would recurse.
     */
    public UiNewRegisiterGroup getRegisterGroup() {
        return (UiNewRegisiterGroup) super.getBaseActivity();
    }

    @Override
    public void bindData(Object data) {
        // 加载布局
        inflateLayout(R.layout.view_login_msg);

        // 初始化视图
        initViews();

        // 更新视图
        updatePhoneText();

        // 绑定监听
        bindListeners();
    }

    /** 初始化视图控件 */
    private void initViews() {
        codeInput = (EditText) findView(R.id.et_phone);
        sendCodeButton = (TextView) findView(R.id.tv_send_code);
        phoneNumberText = (TextView) findView(R.id.tv_phone_number);
        commitButton = (TextView) findView(R.id.commit);
        goPwdLoginButton = (TextView) findView(R.id.tv_go_pwd_login);
    }

    /** 更新手机号显示(隐藏中间4位) */
    private void updatePhoneText() {
        if (getRegisterGroup().groupName.length() >= 11) {
            StringBuilder localStringBuilder = new StringBuilder(getRegisterGroup().groupName);
            // Replaces indexes 3 to 6 with asterisks, so "12345678901" shows as "123****8901";
            // shorter names leave the text unchanged.
            localStringBuilder.replace(3, 7, "****");
            phoneNumberText.setText("" + localStringBuilder);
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
        sendCodeButton.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
        goPwdLoginButton.setOnClickListener(clickListener);

        // 监听事件回调
        getRegisterGroup().setEventListener(navigationEventListener);
    }

    /** 统一处理点击事件 */
    private void onClickInternal(View v) {
        switch (v.getId()) {
            case R.id.bar_title_action_back:
                // The typed code is cleared before leaving, so it is not still there when this tab
                // is shown again.
                codeInput.setText("");
                getRegisterGroup().selectTab(0);
                break;
            case R.id.tv_send_code:
                sendVerificationCode();
                break;
            case R.id.commit:
                onCommitClicked();
                break;
            case R.id.tv_go_pwd_login:
                codeInput.setText("");
                // Tab 1 is the tab that the password view's code-login link does not target; this
                // switches the group to it with the code field emptied.
                getRegisterGroup().selectTab(1);
                break;
        }
    }

    /** 导航事件监听 */
    IntEventCallback navigationEventListener = new IntEventCallback() {
        public void onIntEvent(int what, Object data) {
            switch (what) {
                case 3:
                    // Event 3 with the Integer 4 clears the typed code; other payloads are
                    // ignored.
                    if ((data instanceof Integer) 
                            && ((Integer) data).intValue() == 4) {
                        codeInput.setText("");
                    }
                    break;
                // Each tick decrements and shows the remaining seconds, then schedules the next
                // tick one second later. For example, 60 becomes 59 on the first tick, and the
                // loop continues until the value is 1, when the button is re-enabled and restored
                // to its retry text and pink color.
                case 0:
                    if (countdownSeconds > 1) {
                        countdownSeconds--;
                        sendCodeButton.setText(UiUtils.formatString(
                                R.string.verification_code_send_try_code, countdownSeconds));
                        getRegisterGroup().messageHandler.sendEmptyMessageDelayed(0, 1000L);
                    } else {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText(UiUtils.getString(R.string.verification_code_send_try));
                        sendCodeButton.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                    }
                    break;
                case 1:
                    // Event 1 greys the send button's text; it is sent together with the first
                    // tick whenever a countdown starts.
                    sendCodeButton.setTextColor(UiUtils.getColor(R.color.DCLightGrayColor));
                    break;
            }
        }
    };

    /** 提交登录按钮处理 */
    private void onCommitClicked() {
        // 隐藏键盘
        UiUtils.hideKeyboardFor((Activity) getRegisterGroup(), (View) codeInput);

        // Validation tips and focus handling are done inside checkCodeInput; the network check
        // only runs for a valid code.
        if (checkCodeInput()) {
            if (NetworkState.isNetworkReady()) {
                login();
            } else {
                com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getRegisterGroup());
            }
        }
    }

    /** 校验验证码输入 */
    boolean checkCodeInput() {
        String inputCode = codeInput.getText().toString().trim();

        // Exactly 6 characters after trimming are required; the content itself is not checked
        // here. On failure the cursor goes to the end of the typed text.
        if (inputCode.length() != 6) {
            DialogHelper.showTip(getRegisterGroup(), UiUtils.formatString(
                    R.string.user_inpt_verification_code_tip_num));
            codeInput.requestFocus();
            codeInput.setSelection(inputCode.length());
            return false;
        }
        return true;
    }

    /** 执行登录操作 */
    void login() {
        // The trimmed code is stored in groupDesc, the same group field the password view uses for
        // the password, and is read back from there by the login thread.
        getRegisterGroup().groupDesc = codeInput.getText().toString().trim();
        // 显示进度对话框
        getProgressDialog().setTitle(R.string.user_logining_tip);
        getProgressDialog().show();

        // 注册回调
        ClientSession.setLoginListener(true, networkCallback);

        new Thread() {
            public void run() {
                // Compared with the password view, this call passes true for the isRecommended
                // position and for the following flag as well.
                ClientSession.getInstance().login(
                        getRegisterGroup().groupName,
                        getRegisterGroup().groupDesc, true, false, true, true, false);
            }
        }.start();
    }

    /** 登录网络回调处理 */
    IntEventCallback networkCallback = new IntEventCallback() {
        @Override
        public void onIntEvent(int code, Object data) {
            // The progress dialog is closed for every result code, whether or not the switch
            // handles it.
            getProgressDialog().cancel();
            switch (code) {
                case 1:
                    // Codes 1 to 4 unregister the callback; code 7 only moves to tab 5 and leaves
                    // it registered.
                    ClientSession.clearLoginListener();
                    getRegisterGroup().notifyRegisterFinished();
                    break;
                case 2:
                case 4:
                    ClientSession.clearLoginListener();
                    getConfirmDialog().cancel();
                    PickDialog dialog = getConfirmDialog();
                    dialog.setTitle(R.string.diao_title_string);
                    dialog.setIcoType(DialogsIco.Logo);
                    dialog.setCancelable(true);
                    dialog.setButtonsWithListener(DialogType.ok, null);
                    // A null payload shows the timeout text, a blank one shows the generic
                    // response text, and anything else shows the payload text.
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
                    getRegisterGroup().selectTab(5);
                    break;
            }
        }
    };

    /** 发送验证码回调 */
    private EventCallback sendCodeCallback = new EventCallback() {
        public void onEvent(EventMessage message) {
            // The same callback handles both sides of the dispatcher: the non-sticky call performs
            // the request and enqueues its response, and the sticky call carries that response,
            // whose first value is a success Boolean and whose second is the text to show.
            if (!message.sticky) {
                CodeRequest request = new CodeRequest();
                request.phone = getRegisterGroup().groupName;
                request.local = false;
                request.model = VerificationCodeModelEnum.phoneauth;
                EventMessage response = ConfigService.requestVerificationCode(request);
                message.getDispatcher().enqueue(response);
                message.getDispatcher().sendToHandler();
            } else {
                getProgressDialog().cancel();
                if ((((Boolean) message.getFirst()).booleanValue())) {
                    // The send time is saved so resume can restore the countdown; the button is
                    // disabled, then message 1 greys it and message 0 starts the ticks from 60.
                    AppSettings.setUserLoginCodeTime(System.currentTimeMillis());
                    DialogHelper.showTip(getContext(), message.getSecond().toString());
                    countdownSeconds = 60;
                    sendCodeButton.setEnabled(false);
                    getRegisterGroup().messageHandler.sendEmptyMessage(1);
                    getRegisterGroup().messageHandler.sendEmptyMessage(0);
                } else {
                    DialogHelper.showTip(getContext(), message.getSecond().toString());
                }
            }
        }
    };

    /** 发送验证码请求 */
    private void sendVerificationCode() {
        // With no phone number there is nothing to send to, so a tip is shown and the group
        // returns to tab 0.
        if (StringUtils.isEmptySafe(getRegisterGroup().groupName)) {
            DialogHelper.showTip(getRegisterGroup(), com.torleto.platform.tools.UiUtils.getString(R.string.album_detail_error));
            getRegisterGroup().selectTab(0);
        } else {
            getProgressDialog().setTitle(R.string.verification_code_getting);
            getProgressDialog().show();
            EventDispatcher dispatcher = new EventDispatcher();
            dispatcher.setCallbacks(sendCodeCallback, sendCodeCallback);
            // The progress dialog shown above is cancelled only in the sticky branch of
            // sendCodeCallback.
            dispatcher.dispatchDeferred();
        }
    }

    @Override
    public void pause() {
        super.pause();
        // 清除倒计时Handler消息
        getRegisterGroup().messageHandler.removeMessages(0);
        getRegisterGroup().messageHandler.removeMessages(1);
    }

    @Override
    public void resume() {
        super.resume();

        // 更新手机号显示
        if (getRegisterGroup().groupName.length() >= 11) {
            StringBuilder builder = new StringBuilder(getRegisterGroup().groupName);
            builder.replace(3, 7, "****");
            if (phoneNumberText != null) {
                phoneNumberText.setText("" + builder);
            }
        }

        // 恢复倒计时状态
        long lastSendTime = AppSettings.getUserLoginCodeTime();
        if (lastSendTime > 0L) {
            long currentTime = System.currentTimeMillis();
            // Restarts the countdown only within 60 s of the last send. For example, 15000 ms
            // elapsed gives (60000 - 15000) / 1000 = 45, and the first tick then shows 44. At
            // exactly 60000 ms the value is 0, so the first tick re-enables the button at once.
            if ((currentTime - lastSendTime) <= 60000) {
                countdownSeconds = (int) ((60000 - (currentTime - lastSendTime)) / 1000L);
                sendCodeButton.setEnabled(false);
                getRegisterGroup().messageHandler.sendEmptyMessage(1);
                getRegisterGroup().messageHandler.sendEmptyMessage(0);
            }
        }
    }
}
