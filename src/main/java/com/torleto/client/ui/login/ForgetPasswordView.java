/*
 * Lets a user reset a forgotten password with a phone number, a verification code and a new
 * password. bindData inflates the layout and wires three parts. A VerificationCodeHelper requests
 * the code for the typed phone, one shared click listener routes each button by view id, and text
 * and focus watchers show or hide the clear buttons and the password tip. Pressing next runs
 * validateInput; when every check passes, submitReset sends the trimmed fields through
 * UserApi.checkPassword. On success the session is cleared, the login screen is opened from the
 * main tab and this activity finishes.
 */
package com.torleto.client.ui.login;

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
import com.torleto.client.model.param.RegisterInfo;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.VerificationCodeSender;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.VerificationCodeHelper;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;

/**
 * 类描述：忘记密码
 */
public class ForgetPasswordView extends BaseDialogPresenter {
  private TextView nextButton, sendCodeButton;
  private EditText phoneInput, codeInput, newPwdInput;
  private ImageView clearPhoneButton, clearPwdButton, togglePwdButton;
  private TextView pwdTipText;
  /**
   * Set from the trimmed input when a code is requested or the input is validated, and reset to
   * empty on every edit of the phone field.
   */
  private String phone; // 输入的手机号
  private String phoneCache = "";
  private int codeState = 0;
  VerificationCodeSender timerHelper = null;
  boolean pwdVisible = false;
  /**
   * loadingDialog covers the code request and submitDialog covers the reset request; destroy
   * cancels both.
   */
  ProgressDialog loadingDialog, submitDialog;
  VerificationCodeHelper codeSender;

  public ForgetPasswordView(BaseActivity activity) {
    super(activity);
  }

  @Override
  public void bindData(Object extra) {
    inflateLayout(R.layout.view_user_fotget_pwd);
    timerHelper = new VerificationCodeSender();
    initViews();//绑定控件
    bindSendCode();//绑定发送验证码
    bindClicks();//绑定click监听事件
  }

  private void initViews() {
    phoneInput = (EditText) findView(R.id.et_forget_pwd_phone);
    codeInput = (EditText) findView(R.id.et_forget_pwd_code);
    newPwdInput = (EditText) findView(R.id.et_fotget_new_pwd);
    sendCodeButton = (TextView) findView(R.id.tv_forget_send_code);
    nextButton = (TextView) findView(R.id.tv_next);
    clearPhoneButton = (ImageView) findView(R.id.view_user_login_phone_delete);
    clearPwdButton = (ImageView) findView(R.id.view_user_login_new_pwd_delete);
    togglePwdButton = (ImageView) findView(R.id.iv_open_pwd);
    pwdTipText = (TextView) findView(R.id.tv_pwd_tip);
  }

  //绑定发送验证码
  private void bindSendCode() {
    // The helper is bound to the send-code button in the forget mode; it uses the account set in
    // the click handler before each code request.
    codeSender = new VerificationCodeHelper(getBaseActivity(), sendCodeButton, VerificationCodeModelEnum.forget);
    codeSender.setResultListener(new TripleArgEventCallback() {
      @Override
      public void onTripleEvent(int tripleTag, Object oldAcc, Object newAcc, Object ary) {
        // Tag 1 from the helper closes the loading dialog that was shown when the code was
        // requested.
        if (tripleTag == 1) {
          loadingDialog.cancel();
        }
      }
    });
  }

  // 绑定事件监听器
  private void bindClicks() {
    View.OnClickListener listener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.bar_title_action_back://返回
            getBaseActivity().finish();
            break;
          case R.id.view_user_login_phone_delete:
            phoneInput.setText("");
            clearPhoneButton.setVisibility(View.INVISIBLE);
            break;
          case R.id.view_user_login_new_pwd_delete:
            newPwdInput.setText("");
            clearPwdButton.setVisibility(View.INVISIBLE);
            break;
          case R.id.tv_forget_send_code:
            // The trimmed phone must be non-empty and a valid mobile number before the helper is
            // asked for a code; each failure shows its own tip and focuses the phone field.
            phone = phoneInput.getText().toString().trim();
            if (phone == null || phone.equals("")) {
              DialogHelper.showTipById(getBaseActivity(), R.string.sys_manager_bind_tip_phone);
              phoneInput.requestFocus();
            } else if (!Validator.isMobilePhone(phone)) {
              DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
              phoneInput.requestFocus();
            } else {
              // The account must be set before refreshImageCode so that the code is requested for
              // this number.
              codeSender.setAccount(phone);
              showLoading();
              codeSender.refreshImageCode();// 获取验证码
            }
            break;
          case R.id.tv_next:
            if (validateInput()) {
              submitReset();
            }
            break;
          case R.id.iv_open_pwd:
            // Toggles between masked and visible password input and swaps the eye icon to match.
            if (pwdVisible) {
              pwdVisible = false;
              togglePwdButton.setImageResource(R.drawable.ico_look_input);
              newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT
                  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
              Editable etable = newPwdInput.getText();
              // Moves the cursor to the end of the text so it stays after the last character once
              // the input type has changed.
              Selection.setSelection(etable, etable.length());
            } else {
              pwdVisible = true;
              togglePwdButton.setImageResource(R.drawable.ico_look_input_s);
              newPwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
              Editable etable = newPwdInput.getText();
              Selection.setSelection(etable, etable.length());
            }
            break;
        }
      }

    };
    nextButton.setOnClickListener(listener);
    sendCodeButton.setOnClickListener(listener);
    clearPhoneButton.setOnClickListener(listener);
    clearPwdButton.setOnClickListener(listener);
    togglePwdButton.setOnClickListener(listener);
    findView(R.id.bar_title_action_back).setOnClickListener(listener);

    // Shows the clear button only while the phone field has text, and empties phone so a number
    // read before the edit is not reused.
    phoneInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null && !"".equals(s.toString())) {
          clearPhoneButton.setVisibility(View.VISIBLE);
        } else {
          clearPhoneButton.setVisibility(View.INVISIBLE);
        }
        phone = "";
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    // The same clear-button rule applies to the new password field.
    newPwdInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null && !"".equals(s.toString())) {
          clearPwdButton.setVisibility(View.VISIBLE);
        } else {
          clearPwdButton.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    // The password rules tip is shown only while the new password field has focus.
    newPwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          pwdTipText.setVisibility(View.VISIBLE);
        } else {
          pwdTipText.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  /**
   * 验证信息
   */
  public boolean validateInput() {
    // Checks run in a fixed order and stop at the first failure, which shows its tip and focuses
    // the field. The order is empty phone, empty password, phone format, the toBoolean check and
    // the strength rule on the trimmed password, and finally an empty code.
    phone = phoneInput.getText().toString().trim();
    // Emptiness is checked on the raw field text, while the format check below uses the trimmed
    // copy stored in phone.
    if (StringUtils.isEmptySafe(phoneInput.getText().toString())) {
      DialogHelper.showTipById(getBaseActivity(), R.string.user_login_input_username_tip);
      phoneInput.requestFocus();
      return false;
    }
    if (StringUtils.isEmptySafe(newPwdInput.getText().toString())) {
      DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_tip);
      newPwdInput.requestFocus();
      return false;
    }
    if (!Validator.isMobilePhone(phone)) {
      DialogHelper.showTipById(getBaseActivity(), R.string.user_login_username_error);
      phoneInput.requestFocus();
      return false;
    }
    if (UiUtils.toBoolean(newPwdInput.getText().toString().trim())) {
      DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_is_num);
      newPwdInput.requestFocus();
      return false;
    }
    if (!Validator.isStrongPassword(newPwdInput.getText().toString().trim())) {
      DialogHelper.showTipById(getBaseActivity(), R.string.user_reg_input_pwd_tip);
      newPwdInput.requestFocus();
      return false;
    }
    if (StringUtils.isEmptySafe(codeInput.getText().toString().trim())) {
      DialogHelper.showTipById(getBaseActivity(), R.string.verification_code_empty);
      codeInput.requestFocus();
      return false;
    }

    return true;
  }

  /**
   * 提交修改密码信息
   */
  private void submitReset() {
    // The user can cancel this dialog with back but not by tapping outside it; submitListener
    // cancels it when the result arrives.
    submitDialog = getProgressDialog();
    submitDialog.setTitle(R.string.forget_pwd_ing);
    submitDialog.setCancelable(true);
    submitDialog.setCanceledOnTouchOutside(false);
    submitDialog.show();
    EventDispatcher dispatcher = new EventDispatcher();
    // The queued message and both callbacks use submitListener, so its first, non-sticky call
    // builds the request.
    dispatcher.enqueueDeferred(new EventMessage(submitListener));
    dispatcher.setCallbacks(submitListener, submitListener);
    dispatcher.dispatchDeferred();
  }

  private EventCallback submitListener = new EventCallback() {

    @Override
    public void onEvent(EventMessage msg) {
      if (!msg.sticky) {
        // Values are read from the fields again when the request is sent and trimmed, so they
        // match what validateInput checked.
        RegisterInfo info = new RegisterInfo();
        info.password = newPwdInput.getText().toString().trim();
        info.phone = phoneInput.getText().toString().trim();
        info.code = codeInput.getText().toString().trim();
        EventMessage msg2 = UserApi.checkPassword(info);
        msg.getDispatcher().enqueue(msg2);
        msg.getDispatcher().sendToHandler();
      } else {
        // Both outcomes show getSecond as text, so the result must carry a message.
        submitDialog.cancel();
        if (msg.getFirst().equals(false)) {
          DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
        } else if (msg.getFirst().equals(true)) {
          // Success clears the stored session before the login screen opens, so the user signs in
          // again with the new password.
          ClientSession.clearSession();
          DeepLinkRouter.navigate(AppController.mainTab, ServerTag.open_login, null);
          DialogHelper.showTip(getBaseActivity(), msg.getSecond().toString());
          getBaseActivity().finish();
        }
      }
    }

  };

  private void showLoading() {
    // The dialog is created and shown only on the first call; later calls leave the existing
    // dialog as it is.
    if (loadingDialog == null) {
      loadingDialog = getProgressDialog();
      loadingDialog.setTitle(R.string.public_obtain);
      loadingDialog.setCancelable(true);
      loadingDialog.show();
    }
  }

  @Override
  public void destroy() {
    // Cancels any dialog still open before the base class tears the view down.
    if (loadingDialog != null) {
      loadingDialog.cancel();
    }
    if (submitDialog != null) {
      submitDialog.cancel();
    }
    super.destroy();
  }

}
