/*
 * Sends a phone verification code and runs the resend countdown, shown in an optional status view.
 * sendCode checks the network and phone number, then dispatches sendListener, which requests the
 * code through ConfigService. On success the listener posts one tick per second to uiHandler while
 * remainingSeconds counts down, and uiHandler updates the view and reports to the callback.
 * remainingSeconds is shared by both and serves as the busy flag. Callback codes are 0 failed
 * send, 1 sent, 2 still counting, 3 error code 100002, 4 invalid number and 5 no network.
 */
package com.torleto.client.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.service.ConfigService;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.AppController;
import com.torleto.client.model.param.CodeRequest;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;

public class VerificationCodeSender {

    int maxSendCount;
    /**
     * Length in seconds of the countdown each send starts; setCountdown changes it.
     */
    int countdownSeconds = 60;
    /**
     * Above zero while a countdown runs, which makes sendCode refuse a new send.
     */
    int remainingSeconds = 0;
    boolean sending = false;
    private String phoneNumber = null;
    /**
     * Set when a send fails with error code 100002 and cleared only when a different phone number
     * is set.
     */
    public boolean codeRejected = false;
    VerificationCodeModelEnum codeModel = VerificationCodeModelEnum.unknow;
    CodeRequest requestParam = null;
    IntEventCallback callback = null;
    private EditText phoneInput;

    private TextView statusView;

    public VerificationCodeSender() {
        this.maxSendCount = 1;
    }

    public void setCallback(IntEventCallback callback) {
        this.callback = callback;
    }

    public void setCodeModel(VerificationCodeModelEnum codeModel) {
        this.codeModel = codeModel;
    }

    public String getPhoneNumber() {
        // A null or empty number is read, trimmed, from phoneInput when that field is set; an
        // existing number is not refreshed from it.
        if (phoneNumber == null || phoneNumber.equals("")) {
            if (this.phoneInput != null) {
                phoneNumber = this.phoneInput.getText().toString().trim();
            }
        }
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Only a changed number clears codeRejected, so setting the same number again keeps the
        // flag.
        if (this.phoneNumber == null || !this.phoneNumber.equals(phoneNumber)) {
            this.phoneNumber = phoneNumber;
            codeRejected = false;
        }
    }

    public void setCountdown(int seconds, int maxCount) {
        countdownSeconds = seconds;
        maxSendCount = maxCount;
    }

    public void bindStatusView(TextView statusView, boolean bind) {
        this.statusView = statusView;
        // With bind true, tapping the status view starts a send; with false the view is kept only
        // for status text.
        if (bind && this.statusView != null){
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCode();
                }
            });
        }
    }

    public boolean isCounting() {
        return remainingSeconds > 0;
    }

    private void notifyCallback(int code, String result) {
        if (this.callback != null) {
            this.callback.onIntEvent(code, result);
        }
    }

    public boolean sendCode() {
        if (!NetworkState.isNetworkReady()) {
            Object activityObject = ActivityStackBase.getInstance().getTop();
            Activity topActivity = activityObject != null ? (Activity) activityObject : AppController.mainTab;
            UiUtils.showNetworkPromptDefault(topActivity);
            notifyCallback(5, null);
            return false;
        }
        getPhoneNumber();
        // The number must be 11 characters long and pass Validator.isMobilePhone.
        if (phoneNumber.length() == 11 && Validator.isMobilePhone(phoneNumber)) {
            if (isCounting()) {
                notifyCallback(2, null);
            } else {
                // Set before dispatch so a second tap sees isCounting() as true; with the default
                // 60 the worker posts 59 ticks.
                remainingSeconds = countdownSeconds - 1;
                EventDispatcher dispatcher = new EventDispatcher();
                dispatcher.setCallback(this.sendListener);
                // sendListener blocks for the whole countdown, so it must run off the main thread
                // for the UI to stay responsive.
                dispatcher.dispatchDeferred();
                return true;
            }
        } else {
            DialogHelper.showTipById(PlatformContext.getApplication(), R.string.user_login_username_error);
            notifyCallback(4, null);
        }
        return false;
    }

    public void prepareRequest(int baseValue) {
        if (this.requestParam == null) {
            this.requestParam = new CodeRequest();
        }
        // Height is baseValue in dp converted to pixels and width 2.3 times that, truncated, so a
        // height of 40 px gives width 92.
        this.requestParam.height = ScreenAdapter.dpToPxInt(baseValue);
        this.requestParam.width = (int) (this.requestParam.height * 2.3);
    }

    private CodeRequest buildRequest(boolean includeSelector) {
        if (this.requestParam == null) {
            this.requestParam = new CodeRequest();
        }
        this.requestParam.model = this.codeModel;
        this.requestParam.local = includeSelector;
        this.requestParam.phone = this.phoneNumber;
        return this.requestParam;
    }

    private EventCallback sendListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage msg) {
            // Sticky event messages are skipped without sending anything.
            if (msg.sticky) {
                return;
            }
            boolean includeSelector = true;
            boolean requestCaptcha = codeModel.equals(VerificationCodeModelEnum.reg) || codeModel.equals(VerificationCodeModelEnum.unknow);
            // requestCaptcha flips includeSelector, so the reg and unknow models send local false
            // and all other models true.
            CodeRequest request = buildRequest(requestCaptcha ? !includeSelector : includeSelector);
            EventMessage result = ConfigService.requestVerificationCode(request); // send verification code
            // The result carries success in first, a message in second and an error code in third;
            // the message is posted with what 1 or 0.
            String errMsg = result.getSecond().toString();
            boolean success = ((Boolean) result.getFirst()).booleanValue();
            int messageId = success ? 1 : 0;
            uiHandler.sendMessage(uiHandler.obtainMessage(messageId, errMsg));
            if (success) {
                // count down, one tick per second
                while (remainingSeconds-- > 0) {
                    uiHandler.sendEmptyMessage(11);
                    SystemClock.sleep(1000);
                }
            } else {
                if (checkSendResult(result.getThird())) {
                    uiHandler.sendEmptyMessage(9);
                }
            }
            // Sent at the end of both branches, so the view returns to the retry text and
            // remainingSeconds to 0 after a failed send as well as after a countdown.
            uiHandler.sendEmptyMessage(10);
        }
    };

    private boolean checkSendResult(Object res) {

        if (res != null) {
            // Null or unparsable error text counts as 0, which never matches 100002.
            int errorCode = StringUtils.parseIntegerOr(res.toString(), Integer.valueOf(0)).intValue();
            if (errorCode == 100002) {
                codeRejected = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Built when the sender is constructed, on that thread's looper, so the sender must be created
     * on the main thread for these view updates.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    if (statusView != null) {
                        statusView.setTextColor(com.torleto.platform.tools.UiUtils.getColor(R.color.DCPinkColor));
                        statusView.setText(com.torleto.platform.tools.UiUtils.getString(R.string.verification_code_send_try));
                    }
                    remainingSeconds = 0;
                    break;
                case 0:
                case 1:
                    // Message 1 turns the status view grey and passes the server message with code
                    // 1; message 0 turns it pink and passes the message with code 0.
                    if (msg.what == 1) {
                        if (statusView != null) {
                            statusView.setTextColor(com.torleto.platform.tools.UiUtils.getColor(R.color.DCLightGrayColor));
                        }
                        notifyCallback(1, msg.obj.toString());
                    } else {
                        if (statusView != null) {
                            statusView.setTextColor(com.torleto.platform.tools.UiUtils.getColor(R.color.DCPinkColor));
                        }
                        notifyCallback(0, msg.obj.toString());
                    }
                    break;
                case 9:// send result carried error code 100002
                    notifyCallback(3, null);
                    break;
                case 11:
                    if (statusView != null) {
                        statusView.setText(com.torleto.platform.tools.UiUtils.formatString(R.string.verification_code_send_try_code, remainingSeconds));
                    }
                    break;
            }
        }
    };
}
