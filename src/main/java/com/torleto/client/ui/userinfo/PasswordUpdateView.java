/*
 * Builds a page where the signed-in user changes their password using an old-password field and a
 * new-password field. The constructor inflates the layout and wires every listener in initViews.
 * The fields start with input disabled and the text shown, and become editable after a short
 * delay. The listener returned by getSubmitListener checks both fields locally, then passes the
 * two strings to an EventDispatcher. resultListener handles both event kinds: non-sticky events,
 * where it calls the password API and enqueues coded results, and sticky events, which it treats
 * as result codes to act on in the UI.
 */
package com.torleto.client.ui.userinfo;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.ui.activity.UiProperty;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.PageView;

public class PasswordUpdateView extends PageView {
	UiProperty uiProperty;
	EditText oldPasswordInput;
	EditText newPasswordInput;
	CheckBox showPasswordCheck;
	InputMethodManager inputMethodManager;
	View rootView;
	/**
	 * Created with the constructing thread's looper; only used to delay re-enabling text input in
	 * initViews.
	 */
	Handler handler = new Handler();
	
	private ImageView clearOldButton;
	private ImageView clearNewButton;

	public PasswordUpdateView(UiProperty activity) {
		super(activity);
		uiProperty = activity;
		inflateLayout(R.layout.show_user_update_pwd);
		initViews();
		// Fetched after initViews; only the root touch listener reads it, and touch events arrive
		// after construction.
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void bindData(Object data) {

	}

	@Override
	public void destroy() {
	}

	private void initViews() {
		rootView = getContainer();
		oldPasswordInput = (EditText) findView(R.id.user_update_pwd_1);
		newPasswordInput = (EditText) findView(R.id.user_update_pwd_2);
		showPasswordCheck = (CheckBox) findView(R.id.user_update_pwd_show);
		clearOldButton = (ImageView) findView(R.id.user_update_pwd_clear1);
		clearNewButton = (ImageView) findView(R.id.user_update_pwd_clear2);
		
		// The checked box and HideReturnsTransformationMethod on both fields agree, so passwords
		// start visible, and the listener below keeps that pairing on every toggle.
		showPasswordCheck.setChecked(true);
		oldPasswordInput.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());
		newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());
		
		// TYPE_NULL keeps both fields from accepting keyboard input until the delayed task below
		// switches them to a password variation.
		oldPasswordInput.setInputType(InputType.TYPE_NULL);
		newPasswordInput.setInputType(InputType.TYPE_NULL);
		
		clearOldButton.setOnClickListener(clearClickListener);
		clearNewButton.setOnClickListener(clearClickListener);
		
		// Restore the input type shortly after layout so the keyboard is not raised at once
		handler.postDelayed(new Runnable() {
			public void run() {
				oldPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				newPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}, 200);

		showPasswordCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Swapping the transformation method changes only how the text is drawn,
						// not its content: checked means plain text, unchecked means masked
						// characters.
						if (isChecked) {
							oldPasswordInput
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							newPasswordInput
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							oldPasswordInput
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							newPasswordInput
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
						// Puts the caret after the last character of each field once the toggle is
						// applied.
						oldPasswordInput
								.setSelection(oldPasswordInput.length());
						newPasswordInput
								.setSelection(newPasswordInput.length());
					}
				});

		oldPasswordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A null sequence counts as empty. The clear button is visible only while the
				// field holds text: typing one character shows it, and deleting back to empty
				// hides it. The visibility checks skip redundant calls.
				String str = s == null ? "" : s.toString();
				if (str.equals("")){
					if (clearOldButton.getVisibility() == View.VISIBLE){
						clearOldButton.setVisibility(View.GONE);
					}
				}else{
					if (clearOldButton.getVisibility() != View.VISIBLE){
						clearOldButton.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Same show/hide rule as above, for the new-password field and its clear button.
		newPasswordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String str = s == null ? "" : s.toString();
				if (str.equals("")){
					if (clearNewButton.getVisibility() == View.VISIBLE){
						clearNewButton.setVisibility(View.GONE);
					}
				}else{
					if (clearNewButton.getVisibility() != View.VISIBLE){
						clearNewButton.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is acted on; returning true consumes every touch event that
				// reaches the root, whatever its action.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					switch (v.getId()) {
					case R.id.user_update_pwd_1:
						break;
					case R.id.user_update_pwd_2:
						break;
					default:
						// For any other view id, hides the keyboard unless the window's soft input
						// mode is exactly SOFT_INPUT_STATE_HIDDEN.
						if (uiProperty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
							inputMethodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
						}
						break;
					}
				}
				return true;
			}
		});
	}

	/**
	 * Submission is not bound to any view here; the caller attaches this listener to its own
	 * control.
	 */
	public View.OnClickListener getSubmitListener() {
		return submitListener;
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Checks run in order and stop at the first failure, which shows a message, focuses
			// the field and opens the keyboard: old password non-empty, new password strong, new
			// non-empty, old and new differ, new length 6 to 16.
			String user_pwd1 = oldPasswordInput.getText().toString();
			String user_pwd2 = newPasswordInput.getText().toString();

			if (StringUtils.isEmptySafe(user_pwd1)) {
				uiProperty.showMessageRes(R.string.update_pwd_input_old_tip);
				oldPasswordInput.requestFocus();
				UiUtils.showKeyboard(uiProperty, oldPasswordInput);
				return;
			}

			if (!Validator.isStrongPassword(user_pwd2)) {
				uiProperty.showMessageRes(R.string.upload_input_pwd_error_new);
				newPasswordInput.requestFocus();
				UiUtils.showKeyboard(uiProperty, newPasswordInput);
				return;
			}

			if (StringUtils.isEmptySafe(user_pwd2)) {
				uiProperty.showMessageRes(R.string.update_pwd_input_new_tip);
				newPasswordInput.requestFocus();
				UiUtils.showKeyboard(uiProperty, newPasswordInput);
				return;
			}

			if (user_pwd1.equals(user_pwd2)) {
				uiProperty.showMessageRes(R.string.update_pwd_input_compert_tip);
				newPasswordInput.requestFocus();
				UiUtils.showKeyboard(uiProperty, newPasswordInput);
				return;
			}

			// Length bounds are inclusive: 5 characters gets the minimum message, 17 gets the
			// maximum message, and 6 through 16 pass.
			if (user_pwd2.length() > 16 || user_pwd2.length() < 6) {
				if (user_pwd2.length() > 16) {
					uiProperty.showMessage(UiUtils.formatString(
							R.string.pwd_input_max, new Object[]{}));
				} else if (user_pwd2.length() < 6) {
					uiProperty.showMessage(UiUtils.formatString(
							R.string.pwd_input_min_count, new Object[]{}));
				}
				newPasswordInput.requestFocus();
				UiUtils.showKeyboard(uiProperty, newPasswordInput);
				return;
			}

			// A new dispatcher is made per submit; the message carries resultListener plus the old
			// and new passwords, which resultListener reads back with getSecond and getThird.
			EventDispatcher dispatcher = new EventDispatcher();
			dispatcher.enqueueDeferred(new EventMessage(resultListener,user_pwd1, user_pwd2));

			dispatcher.setCallbacks(resultListener, resultListener);
			dispatcher.dispatchDeferred();
		}
	};

	private View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.user_update_pwd_clear1:
					oldPasswordInput.setText("");
					break;
				case R.id.user_update_pwd_clear2:
					newPasswordInput.setText("");
					break;
			}
		}
	};
	
	private EventCallback resultListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage event) {
			// The non-sticky branch does blocking work (the API call and a 500 ms sleep) and
			// reports by enqueuing coded messages: 0 with error text, 1 with the response message,
			// 2 to close.
			if (!event.sticky){
				String oldPass = (String) event.getSecond();
				String newPass = (String) event.getThird();
				ApiResponse response = ApiRequests.setPassword(oldPass, newPass);

				if (!response.enabled) {
					// When the response is not enabled, the raw JSON text is what gets shown.
					event.getDispatcher().enqueue(new EventMessage(0,response.jsonText));
					event.getDispatcher().sendToHandler();
				} else if (response.isSuccess()){
					// Session key and user name come from the result's token and imToken fields,
					// default to empty strings, and are persisted together.
					UserSession.sessionKey = JsonUtils.getStringOr(response.getResult(), "token", "");
					UserSession.userName =  JsonUtils.getStringOr(response.getResult(), "imToken", "");
					ClientUserManager.saveSession(UserSession.sessionKey, UserSession.userName);
					UserSession.avatarUrl = newPass;
					ClientUserManager.saveAvatarUrl(UserSession.avatarUrl);
					event.getDispatcher().enqueue(new EventMessage(1,response.getErrorMessage()));
					event.getDispatcher().sendToHandler();
					// Separates code 1 from code 2 by 500 ms, so the success message appears
					// before the page closes.
					SystemClock.sleep(500);
					event.getDispatcher().enqueue(new EventMessage(2));
					event.getDispatcher().sendToHandler();
				} else {
					event.getDispatcher().enqueue(new EventMessage(0,response.getErrorMessage()));
					event.getDispatcher().sendToHandler();
				}
			}else {

				// The sticky branch calls showLoading(0, true) for every event, then acts on the
				// integer code in getFirst: 0 and 1 show getSecond as text, and 2 closes the page.
				// A null or other code does nothing further.
				uiProperty.showLoading(0,true);
				if (event.getFirst() != null) {
					if (event.getFirst().equals(0)){
						uiProperty.showMessage(event.getSecond().toString());
					}else if (event.getFirst().equals(1)){
						uiProperty.showMessage(event.getSecond().toString());
					}else if (event.getFirst().equals(2)){
						uiProperty.close();
					}
				}
			}
		}
	};
}
