/*
 * Drives the first step of a registration flow hosted by UiNewRegisiterGroup: the user enters a
 * mobile number or starts a QQ or WeChat login, and the page then switches the group to another
 * tab or starts a session login. A typed number goes through a status check run on an
 * EventDispatcher. The outcome is cached in loginState until the text changes. Third-party results
 * come back through onActivityResult for QQ and through piping event 170, and both lead to
 * loginWithThirdParty. loginEventListener receives the session login results, reopens the
 * loginLock guard and either picks the next tab or shows an error dialog.
 */
package com.torleto.client.ui.register;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppConfig;
import com.raldedor.packet.wxapi.WXApiHelper;
import com.raldedor.packet.R;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.ConfigService;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.model.param.LoginParam;
import com.torleto.client.model.param.ThirdLoginInfo;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.platform.share.QqShare;
import com.torleto.client.platform.share.UiListenerAdapter;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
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
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class RegisterLoginPage extends BaseDialogPresenter {
	private EditText usernameEdit;

	private ImageView clearIcon;
	private TextView privacyText, loginButton;
	private LinearLayout bottomLayout, wxLoginLayout, qqLoginLayout;

	private ExtendedUserDetail userInfo;

	/**
	 * Stays false only while the field holds text that was placed without a keystroke edit, as
	 * decided by the text watcher; while it is false, a non-empty tempToken is forwarded as
	 * groupDesc.
	 */
	private boolean usernameEdited = false;
	/**
	 * Filled from the cached user's roomCover in loadSavedUser, and forwarded only while
	 * usernameEdited is still false.
	 */
	private String tempToken = "";
	private LinkTagHandler agreementTags = null;
	/**
	 * Created lazily by createFaceDrawable and reused after that.
	 */
	FaceImageGetter faceDrawable = null;

	public RegisterLoginPage(UiNewRegisiterGroup context) {
		super(context);
	}

	/**
	 * Every activity accessor casts the base activity, so the presenter must be built with a
	 * UiNewRegisiterGroup, as the constructor requires.
	 */
	public UiNewRegisiterGroup getRegisterGroup() {
		return (UiNewRegisiterGroup) super.getBaseActivity();
	}

	@Override
	public BaseActivity getBaseActivity() {
		return getRegisterGroup();
	}

	@Override
	public SuperActivity getActivity() {
		return getRegisterGroup();
	}

	@Override
	public void bindData(Object object) {
		// Views must be looked up before initPrivacy and bindListeners, because both dereference
		// them.
		inflateLayout(R.layout.view_login_main);
		initViews();
		initPrivacy();
		bindListeners();
		registerPiping();
		// Phone-state and storage permissions are requested after a 1000 ms delay; the listener
		// then raises the keyboard on the username field whatever request code it gets.
		PermissionManager.from(getRegisterGroup())
				.withPhoneState()
				.withStorage()
				.setListener(new TripleArgEventCallback() {
					@Override
					public void onTripleEvent(int reqeustCode, Object order, Object mutable, Object requestor) {
						UiUtils.showKeyboard(getRegisterGroup(), usernameEdit);
						usernameEdit.requestFocus();
					}
				}).requestDelayed(1000L);
	}

	private void initViews() {
		usernameEdit = (EditText) findView(R.id.et_username);
		clearIcon = (ImageView) findView(R.id.iv_username_del);
		loginButton = (TextView) findView(R.id.commit);
		privacyText = (TextView) findView(R.id.tv_login_private);
		bottomLayout = (LinearLayout) findView(R.id.layout_bottom);
		wxLoginLayout = (LinearLayout) findView(R.id.btn_wx_login);
		qqLoginLayout = (LinearLayout) findView(R.id.btn_qq_login);
	}

	private void initPrivacy() {
		agreementTags = new LinkTagHandler(getContext());
		agreementTags = new LinkTagHandler(getContext());
		agreementTags.setTagColor(ServerTag.open_agreement, UiUtils.getColor(R.color.userinfo_item_text_color));
		agreementTags.setTagColor(ServerTag.appInside_openPrivacyPolicy,
				UiUtils.getColor(R.color.userinfo_item_text_color));
		// Renders the login_private string with face images and the two colored link tags into
		// privacyText.
		FaceHelper.setFaceTextByGroup(null, privacyText, UiUtils.getString(R.string.login_private),
				createFaceDrawable(FaceType.DefaultFace), agreementTags);
		// Channel 1016 builds hide the whole bottom area and the QQ button; other channels show
		// both.
		if (ChannelVersionGate.isChannel1016()) {
			bottomLayout.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
		}
		if (ChannelVersionGate.isChannel1016()) {
			qqLoginLayout.setVisibility(View.GONE);
		} else {
			qqLoginLayout.setVisibility(View.VISIBLE);
		}
	}

	private void bindListeners() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.iv_username_del:
						usernameEdit.setText("");
						clearIcon.setVisibility(View.INVISIBLE);
						break;

					case R.id.commit:
						usernameEdit.clearFocus();
						if (checkUsername()) {
							// An exact match with sourceType, the cached user's number set in
							// loadSavedUser, skips the server check and goes straight to tab 1;
							// the comparison uses the untrimmed text, while groupName stores the
							// trimmed text.
							if (getRegisterGroup().sourceType.equals(usernameEdit.getText().toString())) {
								getRegisterGroup().groupName = usernameEdit.getText().toString().trim();
								if (!usernameEdited && !StringUtils.isEmptySafe(tempToken)) {
									getRegisterGroup().groupDesc = tempToken;
								}
								getRegisterGroup().selectTab(1);
							} else {
								// Any other number drops a previously forwarded token before
								// login() runs.
								getRegisterGroup().groupDesc = "";
								setLoading(true);
								if (NetworkState.isNetworkReady()) {
									login();
								} else {
									// Loading is switched off again on the offline path so the
									// page is not left in its loading state.
									setLoading(false);
									com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getRegisterGroup());
								}
							}
						}
						break;

					case R.id.btn_qq_login:
						usernameEdit.clearFocus();
						// The session listener is registered before QQ opens so the later
						// loginWithThirdParty result reaches loginEventListener; the buttons stay
						// disabled until resume, onActivityResult or piping event 173 re-enables
						// them.
						ClientSession.clearLoginState();
						ClientSession.startLogin(true, loginEventListener);
						setButtonsEnabled(false);
						QqShare.getInstance().login(getRegisterGroup());
						break;

					case R.id.btn_wx_login:
						usernameEdit.clearFocus();
						// Without WeChat installed, only a tip is shown and the buttons stay
						// enabled.
						if (WXApiHelper.isWeChatInstalled(getContext())) {
							setButtonsEnabled(false);
							ClientSession.clearLoginState();
							WXApiHelper.sendLoginAuth(getContext());
						} else {
							DialogHelper.showTipById(getContext(), R.string.no_wx);
						}
						break;
					default:
						break;
				}
			}
		};
		clearIcon.setOnClickListener(listener);

		loginButton.setOnClickListener(listener);
		wxLoginLayout.setOnClickListener(listener);
		qqLoginLayout.setOnClickListener(listener);
		usernameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int iart, int before, int count) {
				if (s != null && !"".equals(s.toString())) {
					clearIcon.setVisibility(View.VISIBLE);
				} else {
					clearIcon.setVisibility(View.INVISIBLE);
				}
				// only the last user's number, set into the empty field, leaves it unedited; a paste over it does not
				if (count < 11 || before > 0) {
					// Typing one digit gives count 1 and a deletion gives before 1, so both mark
					// the field as edited and discard the cached check result in loginState.
					usernameEdited = true;
					loginState = 0;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus shows the clear icon only for non-blank text; losing focus always hides
				// it.
				if (hasFocus) {
					if (!"".equals(usernameEdit.getText().toString().trim())) {
						clearIcon.setVisibility(View.VISIBLE);
					} else {
						clearIcon.setVisibility(View.INVISIBLE);
					}
				} else {
					clearIcon.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Validates the raw, untrimmed text, so surrounding spaces can make the check fail; on failure
	 * it shows a tip and refocuses the field.
	 */
	private boolean checkUsername() {
		String uName = usernameEdit.getText().toString();
		if (!Validator.isMobilePhone(uName)) {
			DialogHelper.showTipById(getRegisterGroup(), R.string.user_login_username_error);
			usernameEdit.requestFocus();
			return false;
		}
		return true;
	}

	private void login() {
		// loginState caches the last status check: values 1 and 2 reuse that check's tab choice
		// without a new request, and 0 runs the check.
		if (loginState == 1) {
			setLoading(false);
			getRegisterGroup().selectTab(1);
		} else if (loginState == 2) {
			setLoading(false);
			getRegisterGroup().selectTab(3);
		} else {
			// The same callback serves both stages, and the message's sticky flag tells the
			// request stage apart from the result stage.
			EventDispatcher dispatcher = new EventDispatcher();
			dispatcher.setCallbacks(thirdPartyListener, thirdPartyListener);
			dispatcher.dispatchDeferred();
		}
	}

	/**
	 * Runs only from the first resume; usernameEdit is null before bindData, so nothing is loaded
	 * then.
	 */
	private void loadSavedUser() {
		if (usernameEdit != null) {
			userInfo = ClientUserManager.loadCachedUser(null);
			if (userInfo != null) {
				if (!StringUtils.isEmptySafe(userInfo.roomName)) {
					// setText fires the text watcher, whose rule decides whether usernameEdited
					// stays false; the same value becomes sourceType for the match made on commit.
					usernameEdit.setText(userInfo.roomName);
					getRegisterGroup().sourceType = userInfo.roomName;
				}
				if (!StringUtils.isEmptySafe(userInfo.roomCover)) {
					tempToken = userInfo.roomCover;
				}
			}

			// When the field is unfocused, the clear icon is removed from layout; when focused,
			// the caret moves to the end and the icon is shown.
			if (!usernameEdit.isFocused()) {
				clearIcon.setVisibility(View.GONE);
			}
			if (usernameEdit.isFocused()) {
				usernameEdit.setSelection(usernameEdit.getText().length());
				clearIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Every call also clears focus from the username field, which hides its clear icon through the
	 * focus listener.
	 */
	private void setButtonsEnabled(boolean enable) {
		usernameEdit.clearFocus();
		wxLoginLayout.setEnabled(enable);
		qqLoginLayout.setEnabled(enable);
		if (loginButton != null) {
			loginButton.setEnabled(enable);
		}
	}

	/**
	 * 0 means there is no cached check result, while 1 and 2 record which tab the last successful
	 * check chose; the text watcher and failed checks reset it to 0.
	 */
	private int loginState = 0;

	/**
	 * Shared by every login started from this page; for any code, the progress dialog is closed
	 * and loginLock reopens so a new third-party login may start.
	 */
	IntEventCallback loginEventListener = new IntEventCallback() {
		@Override
		public void onIntEvent(int code, Object data) {
			getProgressDialog().cancel();
			loginLock = false;
			switch (code) {
				case 1:
					ClientSession.clearLoginState();
					getRegisterGroup().notifyRegisterFinished();
					break;
				// Codes 2 and 4 show data as the message: null gives the timeout text and an empty
				// string gives the generic response text, so data "" shows http_network_response.
				case 2:
				case 4:
					ClientSession.clearLoginState();
					loginButton.setEnabled(true);
					getConfirmDialog().cancel();
					PickDialog dialog = getConfirmDialog();
					dialog.setTitle(R.string.diao_title_string);
					dialog.setIcoType(DialogsIco.Logo);
					dialog.setCancelable(true);
					dialog.setButtonsWithListener(DialogType.ok, null);
					if (data == null) {
						dialog.setMessageRes(R.string.http_network_timerout);
					} else {
						dialog.setMessage(StringUtils.isEmptySafe(data.toString()) ? UiUtils
								.getString(R.string.http_network_response) : data.toString());
					}
					dialog.show();
					break;
				// Code 3 always shows the timeout text and ignores data.
				case 3:
					ClientSession.clearLoginState();
					loginButton.setEnabled(true);
					getConfirmDialog().cancel();
					PickDialog dialog1 = getConfirmDialog();
					dialog1.setTitle(R.string.diao_title_string);
					dialog1.setIcoType(DialogsIco.Logo);
					dialog1.setCancelable(true);
					dialog1.setButtonsWithListener(DialogType.ok, null);
					dialog1.setMessageRes(R.string.http_network_timerout);
					dialog1.show();
					break;
				// Code 5 sets isSubmitting on the group, which the phone bind page reads to choose
				// its submit path.
				case 5:
					getRegisterGroup().isSubmitting = true;
					getRegisterGroup().selectTab(4);
					break;
				// Codes 6 and 7 pass a LoginParam, when one is given, to the group before
				// switching to tab 4 or 5; other codes only close the progress dialog and reset
				// loginLock.
				case 6:
					if (data instanceof LoginParam) {
						getRegisterGroup().registerParam = (LoginParam) data;
					}
					getRegisterGroup().selectTab(4);
					break;
				case 7:
					if (data instanceof LoginParam) {
						getRegisterGroup().registerParam = (LoginParam) data;
					}
					getRegisterGroup().selectTab(5);
					break;
			}
		}
	};
	private EventCallback thirdPartyListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage message) {
			// Request stage: stores the trimmed number and, for an unedited cached number, the
			// token, then enqueues the result of ConfigService.checkStatus for the result stage.
			if (!message.sticky) {
				getRegisterGroup().groupName = usernameEdit.getText().toString().trim();
				if (!usernameEdited && !StringUtils.isEmptySafe(tempToken)) {
					getRegisterGroup().groupDesc = tempToken;
				}
				EventMessage next = ConfigService.checkStatus(getRegisterGroup().groupName);
				message.getDispatcher().enqueue(next);
				message.getDispatcher().sendToHandler();
			} else {
				// Result stage: first is the success flag, third picks tab 1 or 3, and second
				// carries a message that is shown on failure; the tab choice is cached in
				// loginState.
				setLoading(false);
				if ((boolean) message.getFirst()) {
					if ((boolean) message.getThird()) {
						loginState = 1;
						getRegisterGroup().selectTab(1);
					} else {
						loginState = 2;
						getRegisterGroup().selectTab(3);
					}

				} else {
					loginState = 0;
					if (message.getSecond() != null) {
						DialogHelper.showTip(getContext(), message.getSecond().toString());
					}
				}
			}
		}
	};

	/**
	 * Subscribes to event 170 and expects an Intent whose int extra nofince selects the action;
	 * other payloads and values, including the -1 default, are ignored.
	 */
	private void registerPiping() {
		SubscriptionRegistry registry = new SubscriptionRegistry();
		registry.subscribe(170, new IdEventCallback() {
			@Override
			public void onEvent(Integer tag, Object first, Object second) {
				if (first instanceof Intent) {
					Intent intent = (Intent) first;
					int nofince = intent.getIntExtra("nofince", -1);
					switch (nofince) {
						case 171:
							// The obj extra holds JSON for a ThirdLoginInfo, and a parse that
							// yields null starts nothing.
							String obj = intent.getStringExtra("obj");
							ThirdLoginInfo info = JsonUtils.parseObject(obj, ThirdLoginInfo.class);
							if (info != null) {
								loginWithThirdParty(info);
							}
							break;
						case 173:
							setButtonsEnabled(true);
							break;
					}
				}
			}
		});
		super.registerListener(registry);
	}

	/**
	 * Boxed Boolean guard that loginWithThirdParty sets and loginEventListener clears on any
	 * result code.
	 */
	private Object loginLock = false;

	private synchronized void loginWithThirdParty(final ThirdLoginInfo info) {
		// ignore further requests while a third-party login is running
		synchronized (loginLock) {
			if ((Boolean) loginLock) {
				return;
			}
			loginLock = true;
		}

		// Registers loginEventListener before the deferred loginThirdParty call so the result has
		// a receiver; the buttons are re-enabled right after scheduling, not after the result
		// arrives.
		ClientSession.startLogin(true, loginEventListener);
		EventDispatcher dispatch = new EventDispatcher();
		dispatch.setCallback(new EventCallback() {
			@Override
			public void onEvent(EventMessage message) {
				ClientSession.getUserApi().loginThirdParty(true, info);
			}
		});
		dispatch.dispatchDeferred();
		setButtonsEnabled(true);
	}


	/**
	 * Limits loadSavedUser to the first resume so later resumes do not overwrite what the user
	 * typed.
	 */
	private boolean firstResume = true;

	@Override
	public void resume() {
		super.resume();
		// Re-enables buttons left disabled by an unfinished QQ or WeChat attempt.
		setButtonsEnabled(true);
		if (firstResume) {
			firstResume = false;
			loadSavedUser();
		}
	}

	/**
	 * Returns the one shared getter and resizes its large faces to 25 by 25 on each call.
	 */
	FaceImageGetter createFaceDrawable(FaceType type) {
		if (faceDrawable == null) {
			faceDrawable = new FaceImageGetter(false);
		}
		faceDrawable.setLargeSize(25, 25);
		return faceDrawable;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Buttons are re-enabled for any result, including a cancelled or failed one.
		setButtonsEnabled(true);
		if (resultCode == Activity.RESULT_OK) {// qq
			// Only these three request codes, together with RESULT_OK, are handed to the Tencent
			// SDK.
			switch (requestCode) {
				case 10103:
				case 10104:
				case 11101:
					final Tencent tencent = Tencent.createInstance(AppConfig.qqAppId, getRegisterGroup());
					final ThirdLoginInfo loginInfo = new ThirdLoginInfo();
					Tencent.handleResultData(data, new UiListenerAdapter() {
						@Override
						public void onComplete(Object response) {
							super.onComplete(response);
							// Reads openid, access_token and expires_in from the auth response; a
							// missing key is logged, and the profile request still runs with
							// whatever token the Tencent instance holds.
							JSONObject jsonResponse = JsonUtils.parseJsonObject(response.toString());
							if (jsonResponse != null) {
								try {
									String openId = jsonResponse.getString("openid"), accessToken = jsonResponse
											.getString("access_token"), expires = jsonResponse
											.getString("expires_in");
									tencent.setOpenId(openId);
									tencent.setAccessToken(accessToken, expires);
									loginInfo.useQq();
									loginInfo.markOpenApp();
									loginInfo.setOpenId(openId);
								} catch (JSONException e) {
									AppLogs.logException(e);
								}
							}
							// Fetches the QQ profile with the token set above; only a non-null
							// profile response is attached as extra and passed to
							// loginWithThirdParty, whose loginLock guard blocks a second start
							// while one is running.
							QQToken myQQToken = tencent.getQQToken();
							UserInfo mInfo = new UserInfo(getRegisterGroup(), myQQToken);
							mInfo.getUserInfo(new UiListenerAdapter() {
								@Override
								public void onComplete(Object response) {
									try {
										if (response != null && loginInfo != null) {
											loginInfo.setExtra(response);
											loginWithThirdParty(loginInfo);
										}
									} catch (JSONException e) {
										AppLogs.logException(e);
									}
								}

								@Override
								public void onError(UiError e) {

								}

								@Override
								public void onCancel() {
								}
							});
						}

						@Override
						public void onError(UiError e) {
							super.onError(e);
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
}
