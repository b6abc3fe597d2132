/*
 * Runs the verification-code step of registration, working through the UiRegisiterGroup that hosts
 * it and its shared groupModel. bindData inflates the layout, wires the next button and prepares a
 * VerificationCodeSender bound to the resend label. Each resume rebinds that sender and asks it to
 * send a code, unless one was already sent for this phone, was rejected, or a countdown is
 * running. Submitting checks the code length, stores the code in groupModel and calls the group's
 * submit. Sender events are turned into tips, a back navigation or a jump to step 2.
 */
package com.torleto.client.ui.login;

import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.client.ui.activity.UiRegisiterGroup;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.PinEntryEditText;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

/**
 * 注册 验证码界面
 */
public class RegisterCodeView extends BaseDialogPresenter {

    private PinEntryEditText codeInput;
    public TextView phoneText;
    private TextView nextButton;
    private TextView resendText;

    private int countdownSeconds = 60;
    private int retryCount = 1;
    /**
     * Set from the return value of sendCode in resume. It is cleared only when a rejected send
     * turns out to be for a phone number other than the current one, which lets a new send go out.
     */
    private boolean sentOnce = false;

    /**
     * Built lazily by bindSendCode. resume sets it back to null when the group asks for a fresh
     * login, so the next bindSendCode builds a new sender.
     */
    VerificationCodeSender codeSender = null;

    public RegisterCodeView(UiRegisiterGroup group) {
        super(group);
    }

    @Override
    public BaseActivity getBaseActivity() {
        return getGroup();
    }

    @Override
    public SuperActivity getActivity() {
        return getGroup();
    }

    /**
     * The cast holds because each constructor shown takes a UiRegisiterGroup and passes it to
     * super.
     */
    public UiRegisiterGroup getGroup() { return (UiRegisiterGroup)super.getBaseActivity(); }

    @Override
    public void bindData(Object dataObj) {
        // Order matters here: the views must exist before listeners are attached, and bindSendCode
        // binds resendText and writes phoneText.
        initViews();
        initListeners();
        bindSendCode();
    }

    private void initViews() {
        inflateLayout(R.layout.view_user_register_input_code);

        codeInput = (PinEntryEditText) findView(R.id.pet_phone_number_code);
        phoneText = (TextView) findView(R.id.tv_phone_number);
        nextButton = (TextView) findView(R.id.tv_next);
        resendText = (TextView) findView(R.id.tv_resend_code);
    }

    private void bindSendCode() {
        // The sender is configured once per instance. It is bound to the resend label and set to
        // the registration code model.
        if (codeSender == null) {
            codeSender = new VerificationCodeSender();
            codeSender.bindStatusView(resendText, true);
            codeSender.setCodeModel(VerificationCodeModelEnum.reg);
            codeSender.setCallback(new IntEventCallback() {
                @Override
                public void onIntEvent(int event, Object obj2) {
                    // Event 0 shows obj2's text as a tip, so obj2 must be non-null for it. Event 4
                    // shows the username error and leaves the step. Event 3 jumps to step 2. Any
                    // other event is ignored.
                    if (event == 0) {
                        DialogHelper.showTip(getGroup(), obj2.toString());
                    } else if (event == 4) {
                        DialogHelper.showTipById(getGroup(), R.string.user_login_username_error);
                        getGroup().handleBack();
                    } else if (event == 3) {
                        getGroup().goToStep(2);
                    }
                }
            });
        }
        // While a countdown runs, both the shown phone and the sender's number are left as they
        // are.
        if (codeSender.isCounting()) {
            return;
        }

        phoneText.setText(getGroup().groupModel.phone);
        // After a rejected send, the same phone number gets the "phone exists" tip and a jump to
        // step 2. A different number clears sentOnce so resume will send again.
        if (sentOnce && codeSender.codeRejected) {
            if (getGroup().groupModel.phone.equals(codeSender.getPhoneNumber())) {
                DialogHelper.showTipById(getGroup(), R.string.reg_phone_exist);
                getGroup().goToStep(2);
                return;
            } else {
                sentOnce = false;
            }
        }
        codeSender.setPhoneNumber(getGroup().groupModel.phone);

    }

    @Override
    public void resume() {
        // Resets the resend label and the typed code, then drops the sender so bindSendCode builds
        // a new one. The flag is cleared so this happens once per request.
        if (getGroup().loginRequired) {
            resendText.setTextColor(UiUtils.getColor(R.color.app_default_focus_text));
            resendText.setText(UiUtils.getString(R.string.verification_code_send_try));
            resendText.setEnabled(true);
            codeInput.setText("");
            codeSender = null;
            getGroup().loginRequired = false;
        }
        bindSendCode();
        // codeSender is non-null here because bindSendCode has just created it if needed.
        if(!sentOnce && !codeSender.codeRejected &&!codeSender.isCounting()) {
            sentOnce = codeSender.sendCode();
        }
        super.resume();
    }

    private void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.tv_next) {
                    getGroup().setSubmitView(nextButton);
                    // The button is disabled to block repeated submits. It is re-enabled here only
                    // on a length error.
                    nextButton.setEnabled(false);
                    submitCode();  // 下一步
                }
            }
        };

        nextButton.setOnClickListener(clickListener);
    }

    private void submitCode() {
        String codeStr = codeInput.getText().toString().trim();
        // The check runs on the trimmed text, which must be exactly six characters; for example
        // "12345" is refused.
        if (codeStr.length() != 6) {
            DialogHelper.showTip(getGroup(), UiUtils.formatString(R.string.user_inpt_verification_code_tip_num));
            nextButton.setEnabled(true);
        } else {
            // A code that does not parse falls back to 0. Because the code is stored as an int,
            // "012345" is stored as 12345.
            getGroup().groupModel.code = StringUtils.parseIntegerOr(codeStr, 0);
            getGroup().submit();
        }
    }

}
