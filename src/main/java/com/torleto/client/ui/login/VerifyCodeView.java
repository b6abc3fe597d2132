/*
 * Asks for an SMS code for the phone number passed in the "username" extra and logs in with it. On
 * open it requests a code at once, unless AppSettings shows a request less than a minute ago, in
 * which case it resumes the resend countdown. requestCode uses an EventDispatcher whose callback
 * first issues ConfigService.requestVerificationCode and then handles the result. A success stores
 * the time and starts the 60-second countdown run by countdownHandler. submitCode checks for a
 * six-character code and a network, then login calls ClientSession.loginWithSession on a new
 * thread, and loginListener reacts to the result tag.
 */
package com.torleto.client.ui.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.ConfigService;
import com.torleto.client.config.AppSettings;
import com.torleto.client.model.param.CodeRequest;
import com.torleto.client.model.param.VerificationCodeModelEnum;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.PinEntryEditText;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * 类描述：验证码页面
 */
public class VerifyCodeView extends BaseDialogPresenter {
	private TextView phoneText, resendText, commitText;
	private String phoneNumber;// 手机号码
	private PinEntryEditText codeInput;// 验证码
	private String inputCode;// 输入的验证码
	/**
	 * Seconds left before a resend is allowed; countdownHandler lowers it once per second.
	 */
	private int countdown = 60;// 验证码获取倒计时

	public VerifyCodeView(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void bindData(Object extra) {
		inflateLayout(R.layout.view_code_login);
		phoneNumber = getIntent2().getStringExtra("username");
		initViews();
		showMaskedPhone();
		bindListeners();
		long lastTime = AppSettings.getUserLoginCodeTime();
		// Because the request time is kept in AppSettings, a reopened screen continues the wait
		// instead of sending a new code. For example, 15000 ms since the last request gives
		// countdown (60000 - 15000) / 1000 = 45, and the first tick shows 44.
		if (lastTime > 0) {
			long subTime = System.currentTimeMillis() - lastTime;
			if (subTime > 60000L) {// 超过60秒
				requestCode();
			} else {
				countdown = (int) ((60000L - subTime) / 1000);
				resendText.setEnabled(false);
				// Message 1 greys the resend text and message 0 starts the per-second tick.
				countdownHandler.sendEmptyMessage(1);
				countdownHandler.sendEmptyMessage(0);
			}
		} else {
			requestCode();
		}
	}

	// 初始化视图
	private void initViews() {
		phoneText = (TextView) findView(R.id.tv_phone_number);
		codeInput = (PinEntryEditText) findView(R.id.pet_phone_number_code);
		resendText = (TextView) findView(R.id.tv_resend_code);
		commitText = (TextView) findView(R.id.commit);
	}

	// 显示隐藏中间号码
	private void showMaskedPhone() {
		// Keeps the first three characters and everything from index 7 on, masking indices 3 to 6,
		// so 12345678901 becomes 123****8901; the number needs at least seven characters or
		// substring throws.
		String tempPhoneNumber = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
		phoneText.setText("+86 " + tempPhoneNumber);
	}

	// 绑定事件监听器
	private void bindListeners() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.commit:
						submitCode();
						break;
					case R.id.bar_title_action_back:
						getBaseActivity().finish();
						break;
					case R.id.tv_resend_code:
						requestCode();
						break;
				}
			}

		};
		findView(R.id.bar_title_action_back).setOnClickListener(listener);
		resendText.setOnClickListener(listener);
		commitText.setOnClickListener(listener);
	}

	/**
	 * 向服务器请求验证码
	 */
	private void requestCode() {
		// The progress dialog is shared with login; sendCodeListener closes it when the result
		// arrives.
		getProgressDialog().setTitle(R.string.verification_code_getting);
		getProgressDialog().show();
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallbacks(sendCodeListener, sendCodeListener);
		dispatcher.dispatchDeferred();
	}

	private EventCallback sendCodeListener = new EventCallback() {

		@Override
		public void onEvent(EventMessage msg) {
			// The non-sticky pass builds the phone-auth code request and queues it. The sticky
			// pass receives getFirst as the success flag and getSecond as the message shown in
			// either case.
			if (!msg.sticky) {
				CodeRequest param = new CodeRequest();
				param.phone = phoneNumber;
				param.local = false;
				param.model = VerificationCodeModelEnum.phoneauth;// 发起手机验证码登录请求
				EventMessage msg2 = ConfigService.requestVerificationCode(param);
				msg.getDispatcher().enqueue(msg2);
				msg.getDispatcher().sendToHandler();
			} else {
				getProgressDialog().cancel();
				boolean result = (Boolean) msg.getFirst();
				if (result) {
					// Only a successful request records the time and restarts the 60-second
					// countdown; a failure leaves resend available.
					AppSettings.setUserLoginCodeTime(System.currentTimeMillis());
					DialogHelper.showTip(getContext(), msg.getSecond().toString());
					countdown = 60;
					resendText.setEnabled(false);
					countdownHandler.sendEmptyMessage(1);
					countdownHandler.sendEmptyMessage(0);
				} else {
					// 请求获取验证码失败，不修改获取时间，无需设置倒计时
					DialogHelper.showTip(getContext(), msg.getSecond().toString());
				}
			}
		}

	};

	/**
	 * 提交验证码
	 */
	private void submitCode() {
		inputCode = codeInput.getText().toString();
		if (StringUtils.isEmptySafe(inputCode)) {
			DialogHelper.showTipById(getBaseActivity(), R.string.verification_code_please_input);
			return;
		}
		// A code of any length other than six gets the same prompt as an empty code.
		if (inputCode.length() != 6) {
			DialogHelper.showTipById(getBaseActivity(), R.string.verification_code_please_input);
			return;
		}
		// 登录请求派发
		if (NetworkState.isNetworkReady()) {
			// Commit stays disabled until loginListener reports a failure; on success the screen
			// closes.
			commitText.setEnabled(false);
			login();
		} else {
			com.torleto.client.tools.UiUtils.showNetworkSettingsDialog(getBaseActivity());
		}
	}

	/**
	 * 登录请求方法
	 */
	private void login() {
		getProgressDialog().setTitle(R.string.user_logining_tip);
		getProgressDialog().show();
		// The listener is registered before the thread starts, and every handled tag removes it
		// again.
		ClientSession.setLoginListener(true, loginListener);
		new Thread() {
			@Override
			public void run() {
				if (PlatformContext.isLoggedIn()) {
					setName("JTY-MUserLogin");
				}
				// The login call runs on this new thread rather than the calling one, and its
				// result comes back through loginListener.
				ClientSession.getInstance().loginWithSession(phoneNumber, inputCode, true, false, true, true, false);
			}
		}.start();
	}

	IntEventCallback loginListener = new IntEventCallback() {// 登录结果

		@Override
		public void onIntEvent(final int tag, final Object result) {
			// Every result closes the progress dialog. Tags 2 and 4 show the result text, a
			// default message when that text is empty, or a timeout message when the result is
			// null. Tag 3 always shows the timeout message, and tag 1 returns RESULT_OK and
			// finishes.
			getProgressDialog().cancel();
			String message;
			switch (tag) {
				case 2:
				case 4:
					ClientSession.clearLoginListener();
					commitText.setEnabled(true);
					getConfirmDialog().cancel();
					PickDialog dialog = getConfirmDialog();
					dialog.setTitle(R.string.diao_title_string);
					dialog.setIcoType(DialogsIco.Logo);
					dialog.setCancelable(true);
					dialog.setButtonsWithListener(DialogType.ok, null);
					if (result == null) {
						dialog.setMessageRes(R.string.http_network_timerout);
					} else {
						message = result.toString();
						if (StringUtils.isEmptySafe(message)) {
							message = UiUtils.getString(R.string.http_network_response);
						}
						dialog.setMessage(message);
					}
					dialog.show();
					break;
				case 3:
					ClientSession.clearLoginListener();
					commitText.setEnabled(true);
					getConfirmDialog().cancel();
					PickDialog dialog2 = getConfirmDialog();
					dialog2.setTitle(R.string.diao_title_string);
					dialog2.setIcoType(DialogsIco.Logo);
					dialog2.setCancelable(true);
					dialog2.setButtonsWithListener(DialogType.ok, null);
					dialog2.setMessageRes(R.string.http_network_timerout);
					dialog2.show();
					break;
				case 1:
					ClientSession.clearLoginListener();
					getBaseActivity().setResult(Activity.RESULT_OK, null);
					getBaseActivity().finish();
					break;
			}
		}

	};

	/**
	 * new Handler() uses the looper of the thread that constructs this view, and the messages
	 * below update resendText on that thread.
	 */
	private Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Each tick lowers countdown, shows the new value and schedules itself again
					// after one second; once countdown is 1 or less, the resend text is enabled,
					// reset and coloured pink again.
					if (countdown > 1) {
						countdown--;
						String sendFormat = UiUtils.formatString(R.string.verification_code_send_try_code, countdown);
						resendText.setText(sendFormat);
						countdownHandler.sendEmptyMessageDelayed(0, 1000L);
					} else {
						resendText.setEnabled(true);
						resendText.setText(UiUtils.getString(R.string.verification_code_send_try));
						resendText.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
					}
					break;
				case 1:
					resendText.setTextColor(UiUtils.getColor(R.color.DCLightGrayColor));
					break;
			}
		}

	};

}
