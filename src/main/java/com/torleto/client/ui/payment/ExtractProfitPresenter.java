/*
 * Runs the profit withdrawal screen: it shows the balance that can be withdrawn, previews the net
 * amount while the user types, and submits a withdrawal after a six-digit password is entered.
 * bindData must run first, because it inflates the layout, finds the views, loads the rates and
 * balance and then wires the listeners, and every later method relies on those fields. Account
 * state comes from userInfoListener, which loads cached info, requests a fresh copy and routes
 * view updates through handler to updateAccountState, which sets aliAuthBound. Before
 * showPasswordDialog runs, the commit click checks aliAuthBound, then the value15 flag, then
 * validateAmount; the dialog then starts extractListener to send the deduction.
 */
package com.torleto.client.ui.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.param.LocationParam;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.client.service.PaymentService;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.UserInfoDao;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.PinEntryEditText;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * 提取收益
 *
 */
public class ExtractProfitPresenter extends BaseDialogPresenter {

	private TextView goldText; // 可提现收益
	private TextView hintText; // 提示
	private TextView remarksHintText;//备注内容
	private TextView allGoldText; // 全部
	private TextView commitButton; // 提交
	private EditText goldInput; // 金额输入
	private EditText remarksInput;//输入备注

	private RelativeLayout noExtractUserLayout; // 没有添加提现账号
	private LinearLayout aliAuthLayout; // 支付宝状态布局
	private TextView aliAuthUserText; // 支付宝账号信息

	private TextView accountAmountText;
	private TextView gotoSetPwdText;
	private PinEntryEditText moneyPwdInput;
	private View moneyPwdView;

	/**
	 * Whole-number amount parsed by validateAmount. The password dialog and extractListener read
	 * it later, so it must be set before they run.
	 */
	private double extractAmount; // 提现的金额
	/**
	 * Net amount, recomputed on each edit of goldInput. Here it only feeds the preview text.
	 */
	private double actualAmount; // 提现的实际金额

	private AuthInfo userInfo = null;//账户状态数据
	private AmountInfo userAssets = null; // 账户资产
	private double availableGold = 0;//可提取收益
	/**
	 * Default share kept from the entered amount, which is 0.625. initData replaces it with a
	 * positive configured rate, adds userAssets.increases and caps the result at 1.
	 */
	private double transRate = 60 / 96.0;//起始提成比例
	/**
	 * Default fee rate, kept when the configured rate is 0.
	 */
	private double payRate = 0.008;//起始手续费
	private double taxRate = 0.0;//个人所得税
	/**
	 * validateAmount rejects entries below this value. initData overwrites it from settings.
	 */
	private int minAmount = 100;//最小金额

	/**
	 * Only updateAccountState sets this. While it is false, the commit click sends the user to the
	 * binding screen instead of submitting.
	 */
	private boolean aliAuthBound = false;//是否有提现账号


	public ExtractProfitPresenter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void bindData(Object data) {
		// Without permission 1, nothing is inflated and no field is set, so no other method of
		// this presenter may run.
		if (!checkPermission(1)) {
			return;
		}

		inflateLayout(R.layout.view_extract_profit_order);

		initViews();

		initData();

		initListeners();
	}

	// 初始化控件
	private void initViews() {
		goldText = (TextView)findView(R.id.extract_gold);
		hintText = (TextView)findView(R.id.extract_hint);
		remarksHintText = (TextView)findView(R.id.extract_input_remarks_hint);
		remarksHintText.setText(UiUtils.formatString(R.string.extract_remarks));

		allGoldText = (TextView)findView(R.id.extract_all_gold);

		commitButton = (TextView)findView(R.id.commit);

		goldInput = (EditText)findView(R.id.extract_input_gold);

		remarksInput = (EditText)findView(R.id.extract_input_remarks);

		noExtractUserLayout = (RelativeLayout)findView(R.id.extract_no_extractuser);

		aliAuthLayout = (LinearLayout)findView(R.id.extract_aliauth);
		aliAuthUserText = (TextView)findView(R.id.extract_aliauth_user);

		// The password layout is inflated once without a parent, and showPasswordDialog reuses the
		// same view each time the dialog opens.
		moneyPwdView = LayoutInflater.from(getContext()).inflate(R.layout.layout_input_moneypwd, null);
		accountAmountText = (TextView)moneyPwdView.findViewById(R.id.account_amount);
		moneyPwdInput = (PinEntryEditText)moneyPwdView.findViewById(R.id.money_pwd);
		gotoSetPwdText = (TextView)moneyPwdView.findViewById(R.id.tv_goto_set_money_pwd);

	}

	// 初始化数据
	private void initData() {
		minAmount = AppSettings.getUserTransMin();

		// 获取手续，提成，个税
		tagBuilder = new LinkTagHandler(getContext());
		tagBuilder.setTagColor(ServerTag.NONE, UiUtils.getColor(R.color.DCPinkColor));

		// Shows the hint with empty placeholders until the first edit of goldInput fills in the
		// net amount, fee and tax.
		FaceHelper.setFaceTextWithOptions(hintText, UiUtils.formatString(R.string.extract_hint, "", "", ""), getFaceHelper(FaceType.DefaultFace), tagBuilder);

		// This local payRate shadows the field. A configured value of 0 keeps the 0.008 default.
		double payRate = AppSettings.getUserPayRate();
		taxRate = AppSettings.getUserTaxRate();
		this.payRate = payRate == 0 ? this.payRate : payRate;
		if(AppSettings.getUserTransRate() > 0){
			this.transRate = AppSettings.getUserTransRate();
		}

		userAssets = AccountRepository.getAmountInfo(UserSession.userId.longValue());
		// Example: the default 0.625 plus an increase of 0.5 gives 1.125, which is capped at 1, so
		// the whole entered amount is kept.
		if(userAssets.increases != 0){
			this.transRate += userAssets.increases;
			if(this.transRate > 1){
				this.transRate = 1;
			}
		}

		availableGold = AccountRepository.getAvailableProfit();

		// 设置提现金额
		goldText.setText(UiUtils.formatString(R.string.trans_content, availableGold)); // 设置提现数值

		// Account state is fetched through a deferred dispatcher. userInfoListener handles both
		// passes of that dispatch.
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallbacks(userInfoListener, userInfoListener);
		dispatcher.dispatchDeferred();
	}

	private LinkTagHandler tagBuilder = null;
	FaceImageGetter faceHelper = null;
	/**
	 * Creates one getter lazily and reuses it. Its large size is reset to 25 by 25 on every call.
	 */
	FaceImageGetter getFaceHelper(FaceType fromType){
		if(faceHelper == null){
			faceHelper = new FaceImageGetter(false);
		}

		faceHelper.setLargeSize(25, 25);

		return faceHelper;
	}

	// 初始化控件事件
	private void initListeners() {
		View.OnClickListener onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.bar_title_action_back:// 返回
					getBaseActivity().finish();
					break;
				case R.id.bar_title_explain:
					DeepLinkRouter.navigate(getContext(), ServerTag.open_extProfitRemark, null);
					break;
				case R.id.extract_no_extractuser:
					if (userInfo == null) {
						// 数据错误，无法提取收益
						DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
						return;
					}

					if (userInfo.authState == 1) {
						// 未绑定支付宝
						ViewNavigator.getInstance().startView(ViewType.VBindAlipay, getBaseActivity(), null);

					} else if (userInfo.authState == 2) {
						// 认证中
						DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.idcard_examineing_please_wait));

					} else {
						// 未认证
						DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.safety_alipay_no_identity));
						ViewNavigator.getInstance().startView(ViewType.VIdentity, getBaseActivity(), null);
					}
					break;
				case R.id.extract_all_gold:// 全部金额
					// Fills in only the whole part of the balance, so 350.8 becomes 350, because
					// the amount is parsed as an integer.
					goldInput.setText(String.valueOf((int)availableGold));
					goldInput.setSelection(goldInput.getText().length());
					break;
				case R.id.commit:// 提交
					if (!aliAuthBound) {
						DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.extract_no_extractuser));
						ViewNavigator.getInstance().startView(ViewType.VBindAlipay, getBaseActivity(), null);
						return;
					}
					// When userInfo is null this password-flag check is skipped and the flow goes
					// straight to amount validation.
					if(userInfo != null && userInfo.value15 != 1L) {//未设置交易密码
						DialogHelper.showTipById(getBaseActivity(), R.string.safety_money_pwd_empty_ali);
						ViewNavigator.getInstance().startView(ViewType.VMoneyPwd, getBaseActivity(), null);
					} else {
						// 验证提现金额
						if (validateAmount()) {
							showPasswordDialog();
						}
					}

					break;
				case R.id.tv_goto_set_money_pwd:
					ViewNavigator.getInstance().startView(ViewType.VMoneyPwd, getBaseActivity(), null);
					break;
				}
			}
		};

		findView(R.id.bar_title_action_back).setOnClickListener(onClick);
		findView(R.id.bar_title_explain).setOnClickListener(onClick);
		noExtractUserLayout.setOnClickListener(onClick);
		allGoldText.setOnClickListener(onClick);
		commitButton.setOnClickListener(onClick);
		gotoSetPwdText.setOnClickListener(onClick);

		// 监听提现金额输入框
		goldInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that does not parse counts as 0, so the preview then shows zero values.
				int currentPrice = StringUtils.parseIntegerOr(goldInput.getText().toString().trim(), 0);
				// An amount above the balance is replaced by the floored balance. setText fires
				// this watcher again, but the new value no longer exceeds the balance, so it
				// repeats only once.
				if (currentPrice > availableGold) {
					currentPrice = (int)Math.floor(availableGold);
					goldInput.setText(currentPrice + "");
					goldInput.setSelection(goldInput.getText().length());
				}

				// 根据手续费率，提成，个税计算提取的金额
				double extractMoney = currentPrice * transRate;
				double tax = extractMoney * taxRate;//个人所得税
				// The fee is rounded up to the cent. Example with the defaults: entering 200 gives
				// 200 × 0.625 = 125 and tax 0, then a fee of ceil(125 × 0.008 × 100) / 100 = 1.00
				// and a net amount of 124.
				double actualPayRate = Math.ceil((extractMoney - tax) * payRate * 100) / 100;//手续费
				actualAmount = extractMoney - actualPayRate - tax;//实收金额
				// 获取到兑换金额格式化后，补充剩余值
				if(actualPayRate > 0){
					double actualPay = StringUtils.parseDoubleOr(NumberFormats.formatThreeDecimalsTrimmed(actualAmount), 0);
					if(actualPay > 0){
						double churned = actualAmount - actualPay;
						if(churned > 0){
							tax += churned;
						}
					}
					
					actualPay = StringUtils.parseDoubleOr(NumberFormats.formatThreeDecimalsTrimmed(actualPayRate), 0);
					if(actualPay > 0){
						double churned = actualPayRate - actualPay;
						if(churned > 0){
							tax += churned;
						}
					}
				}
				
				FaceHelper.setFaceTextWithOptions(hintText, UiUtils.formatString(R.string.extract_hint,
						NumberFormats.formatThreeDecimalsTrimmed(actualAmount),
						NumberFormats.formatThreeDecimalsTrimmed(actualPayRate),
						NumberFormats.formatThreeDecimalsTrimmed(tax)), getFaceHelper(FaceType.DefaultFace), tagBuilder);
			}
		});
		// 监听备注输入框
		remarksInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				remarksHintText.setText(UiUtils.formatString(R.string.extract_remarks));
			}
		});

	}

	private EventCallback userInfoListener = new EventCallback() {

		@Override
		public void onEvent(EventMessage message) {
			// The non-sticky pass loads cached info and requests a fresh copy, and the sticky pass
			// carries that request's result. Views are changed only through handler messages or in
			// the sticky pass.
			if (!message.sticky) {
				userInfo = UserInfoDao.loadPlayerInfo(UserSession.userId.longValue());
				if (userInfo != null) {
					handler.sendEmptyMessage(0);
				}

				EventMessage loginEvent = UserApi.fetchSelfInfo();

				// A non-null second value means the request produced a result, which is queued and
				// comes back to this callback as the sticky pass.
				if (loginEvent.getSecond() != null) {
					message.getDispatcher().enqueue(loginEvent);
					message.getDispatcher().sendToHandler();
				} else {
					// When the third value equals 304 and there is no cached info, message 1 shows
					// an error and closes the screen.
					if (loginEvent.getThird() != null && loginEvent.getThird().equals(304)) {
						if (userInfo == null) {
							handler.sendEmptyMessage(1);
						}
					}
				}
			} else {
				if (message.getFirst() != null) {
					// 是否操作状态（true/false）
					if (message.getFirst().equals(false)) {
						// false，提示相关错误内容
						DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
					} else if (message.getFirst().equals(true)) {
						userInfo = (AuthInfo)message.getSecond();
						handler.sendEmptyMessage(0);
					}
				}
			}
		}
	};

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * presenter. Message 0 refreshes the account views, 1 reports missing data and finishes, and 2
	 * toggles the soft keyboard.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateAccountState();
				break;
			case 1:
				// 数据错误，无法提取收益
				DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
				getBaseActivity().finish();
				break;
			case 2:
				// 弹出软键盘
				((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 刷新账户状态
	 */
	private void updateAccountState() {

		// 支付宝状态
		if (userInfo.value3 == 1) {
			// A value3 of 1 shows the bound account row and allows commit. Any other value shows
			// the add-account row and blocks commit.
			noExtractUserLayout.setVisibility(View.GONE);
			aliAuthLayout.setVisibility(View.VISIBLE);

			// The account line is written only when data7 is non-empty; otherwise the layout's
			// text is left as it is.
			if (!StringUtils.isEmptySafe(userInfo.data7)) {
				aliAuthUserText.setText(userInfo.data5 + "(" + userInfo.data7 + ")");
			}

			aliAuthBound = true;
		} else {
			aliAuthLayout.setVisibility(View.GONE);
			noExtractUserLayout.setVisibility(View.VISIBLE);

			aliAuthBound = false;
		}
	}

	// 验证提现金额
	private boolean validateAmount() {
		// Stored as a whole number. An entry that cannot be parsed becomes 0 and falls through to
		// the empty-amount tip.
		extractAmount = StringUtils.parseIntegerOr(goldInput.getText().toString().trim(), 0);
		if (!StringUtils.isEmptySafe(goldInput.getText().toString().trim()) && extractAmount != 0) {
			// Each rejection refocuses the input with the cursor at the end and returns false, so
			// the password dialog does not open.
			if (extractAmount < minAmount) {
				DialogHelper.showTip(getBaseActivity(), UiUtils.formatString(R.string.extract_gold_min_money, minAmount));
				goldInput.requestFocus();
				goldInput.setSelection(goldInput.getText().length());
				return false;
			} else if (extractAmount > availableGold) {
				DialogHelper.showTipById(getBaseActivity(), R.string.extract_gold_greater_than_limit);
				goldInput.requestFocus();
				goldInput.setSelection(goldInput.getText().length());
				return false;
			} else {
				return true;
			}
		} else {
			DialogHelper.showTipById(getBaseActivity(), R.string.extract_gold_empty);
			goldInput.requestFocus();
			goldInput.setSelection(goldInput.getText().length());
			return false;
		}
	}

	// 输入提现密码弹窗
	private void showPasswordDialog() {
		PickDialog dialog = getConfirmDialog();
		dialog.setTitle(R.string.extract_input_money_pwd);
		dialog.setContentView(moneyPwdView);

		dialog.setButtonText(getResources2().getString(R.string.extract_ok_commit), getResources2().getString(R.string.dialog_cancel));
		dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
			@Override
			public void onPick(DialogPick action, PickDialog dialog, Object priv1, Object priv2) {
				if (action == DialogPick.ok) {
					// 输入的不足6位密码
					if (moneyPwdInput.length() != 6) {
						DialogHelper.showTipById(getBaseActivity(), R.string.extract_input_money_pwd_error);
						return;
					}

					// 显示等待窗口
					showProgressDialog();

					// The dispatch starts only after the progress dialog is shown, so
					// extractListener can cancel it in the sticky pass.
					EventDispatcher dispatcher = new EventDispatcher();
					dispatcher.setCallbacks(extractListener, extractListener);
					dispatcher.dispatchDeferred();
				}
			}
		});
		dialog.setCancelable(true);
		dialog.show();

		// The amount line and the PIN are reset each time the dialog is shown, so a reopened
		// dialog starts empty.
		accountAmountText.setText(UiUtils.formatString(R.string.extract_account_amount_hint, extractAmount));

		moneyPwdInput.setText("");
		moneyPwdInput.setFocusable(true);
		moneyPwdInput.setFocusableInTouchMode(true);
		moneyPwdInput.requestFocus();
		// Message 2 arrives after 500 ms and toggles the soft keyboard for the focused PIN field.
		handler.sendEmptyMessageDelayed(2, 500L);
	}

	/** 上传提现信息 */
	private EventCallback extractListener = new EventCallback() {

		@Override
		public void onEvent(EventMessage message) {
			if (!message.sticky) {
				LocationParam info = new LocationParam();
				info.setAmount(extractAmount);
				info.setPassword(moneyPwdInput.getText().toString().trim());
				info.setRemark(remarksInput.getText().toString().trim());

				// The request takes the balance shown on this screen together with the amount,
				// password and remark.
				EventMessage locationEvent = PaymentService.deductBalance(availableGold, info);
				message.getDispatcher().enqueue(locationEvent);
				message.getDispatcher().sendToHandler();

			} else {
				progressDialog.cancel();

				if (message.getFirst() != null) {
					// 是否操作状态（true/false）
					if ((Boolean)message.getFirst()) {
						// On success the stored balance is reduced locally by the withdrawn
						// amount, two notifications are posted, and the screen closes one second
						// after the tip.
						AccountRepository.setAvailableProfit(availableGold - extractAmount);
						
						Intent intent = new Intent();
						intent.putExtra("nofince", 172);
						EventBus.getDefault().postTo(183, intent);

						intent = new Intent();
						intent.putExtra("nofince", 171);
						EventBus.getDefault().postTo(183, intent);

						// true，返回上层页面
						DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
						getBaseActivity().finishDelayed(1000L);

					} else {
						// false，提示相关错误内容
						DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
					}
				} else {
					// A null first value also shows the second value as text.
					DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
				}
			}
		}
	};

	ProgressDialog progressDialog;
	// 显示进度窗口
	private void showProgressDialog() {
		// Created on the first submit and reused for later submissions.
		if (progressDialog == null) {
			progressDialog = getProgressDialog();
			progressDialog.setTitle(R.string.public_process);
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}

	@Override
	public void destroy() {
		// Cancels an open progress dialog before the base cleanup.
		if (progressDialog != null) {
			progressDialog.cancel();
		}

		super.destroy();
	}
}
