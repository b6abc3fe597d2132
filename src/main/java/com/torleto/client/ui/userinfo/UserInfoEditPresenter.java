/*
 * Runs a screen that edits one text field of the user's profile, chosen by the userinfo_type
 * extra, where types 1, 2 and 3 each get their own title. initViews reads the extras, fills the
 * emoji-capable editor and sets up the keyboard and emoji switch, and initListeners adds the save
 * click and the length counter. Saving turns the text into plain form, trims it and rejects
 * sensitive words. submitUpdate then shows a loading toast and runs userInfoListener, which sends
 * the value and, on success, posts update notifications and closes the screen.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.service.UserApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.layout.KeyBoardSwitchControl;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;

/**
 * 编辑个性签名、兴趣或简介
 * 
 */
public class UserInfoEditPresenter extends BaseDialogPresenter {

	private TextView titleText;
	private EmojiEditText contentEdit;
	private TextView numText;

	private KeyboardSwitchLayout keyboardSwitchLayout;
	private KeyBoardSwitchControl keyBoardSwitchControl;
	private EmojiFaceLayout emojiFaceLayout;

	/**
	 * This is 0 when the extra is missing, and userInfoListener refuses to send anything while it
	 * is 0.
	 */
	private int editType = 0;// 编辑类型
	private String hintText = "";

	public UserInfoEditPresenter(BaseActivity activity) {
		super(activity);
	}

	@Override
	public void bindData(Object data) {
		if (!checkPermission(1)) {
			getBaseActivity().finish();
		}

		inflateLayout(R.layout.view_user_update_userinfo);

		initViews();

		initListeners();
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		// 获取要编辑的类型
		editType = getBaseActivity().getIntent().getIntExtra("userinfo_type", 0);
		// 要编辑的内容
		String content = getBaseActivity().getIntent().getStringExtra("userinfo_content").trim();
		// 设置标题
		switch (editType) {
		// Any type other than 1, 2 or 3 leaves hintText empty, so the title is blank.
		case 1:// 个性签名
			hintText = getResources2().getString(R.string.userinfo_edit_usersign);
			break;
		case 2:// 兴趣
			hintText = getResources2().getString(R.string.userinfo_edit_hobby);
			break;
		case 3:// 简介
			hintText = getResources2().getString(R.string.userinfo_edit_synopsis);
			break;
		}

		titleText = (TextView)findView(R.id.bar_title_text);
		titleText.setText(hintText);

		contentEdit = (EmojiEditText)findView(R.id.et_title);
		// 默认长度限制
		contentEdit.setDefaultMaxLength(true);
		// 设置内容
		if (!StringUtils.isEmptySafe(content)) {
			// Existing content is set only when it is non-empty, and the cursor then moves to its
			// end.
			FaceHelper.setTextWithSpacing(contentEdit, content);
		}

		// 设置光标位置
		contentEdit.requestFocus(contentEdit.getText().toString().length());
		contentEdit.setSelection(contentEdit.getText().toString().length());
		// 显示当前字数与最大长度
		numText = (TextView)findView(R.id.text_num);
		// The counter shows the current length over the limit set by setDefaultMaxLength.
		numText.setText(contentEdit.getCurrentLength() + "/" + contentEdit.getMaxLength());


		emojiFaceLayout=(EmojiFaceLayout) findView(R.id.keyboard_layout_emoji);
		emojiFaceLayout.setAttachEditText(contentEdit);

		keyBoardSwitchControl = (KeyBoardSwitchControl)findView(R.id.keyboard_switch_control);
		keyBoardSwitchControl.keepVisible = true;

		keyboardSwitchLayout=(KeyboardSwitchLayout) findView(R.id.keyboard_switch_layout);
		keyboardSwitchLayout.bindActivity(getBaseActivity());
		keyboardSwitchLayout.setSwitchCallback(keyBoardSwitchControl);
		keyboardSwitchLayout.bindEditText(contentEdit);

		// 切换按钮绑定
		keyBoardSwitchControl.addItem(0);
		// 兴趣不提供表情面板
		if (editType != 2) {
			// Item 0 is always added, but the emoji panel is bound as item 1 for every type except
			// 2.
			keyBoardSwitchControl.addItem(1, R.id.keyboard_layout_emoji);
		}

		keyBoardSwitchControl.bindSwitchLayout(keyboardSwitchLayout);


	}

	/**
	 * 初始化监听器
	 */
	private void initListeners() {
		View.OnClickListener onClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.bar_title_action_back:
					// 返回页面
					getBaseActivity().finish();
					break;
				case R.id.bar_title_action_ok:
					// 保存修改
					if (NetworkState.isNetworkReady()) {
						// 提交操作
						inputValue = FaceHelper.toPlainText(contentEdit.getText());
						// The text is made plain and trimmed before the sensitive-word check, so
						// the checked string is exactly what gets sent.
						inputValue = Validator.trimWhitespace(inputValue);
						if (SensitiveWordChecker.containsSensitive(inputValue)) {
							DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.userinfo_content_sensitive_tips));
							return;
						}

						submitUpdate();

					}else{
						// Without a network nothing is submitted and the editor stays open.
						com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
						return;
					}
					break;
				default:
					break;
				}

			}
		};

		findView(R.id.bar_title_action_back).setOnClickListener(onClick);
		findView(R.id.bar_title_action_ok).setOnClickListener(onClick);
		contentEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Refreshes the counter on each edit, using the editor's text length.
				numText.setText(contentEdit.getText().length() + "/" + contentEdit.getMaxLength());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

	}

	// 要修改的值
	private String inputValue;
	// 提交修改信息
	private void submitUpdate() {
		// userInfoListener dismisses this toast once it has a result or refuses the update.
		showLoading();
		
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.setCallbacks(userInfoListener, userInfoListener);
		dispatcher.dispatchDeferred();
	}

	/** 更新事件监听器 */
	private EventCallback userInfoListener = new EventCallback() {

		@Override
		public void onEvent(EventMessage message) {
			if (!message.sticky) {
				// In the non-sticky pass, type 0 has no field to update, so it stops with an
				// error. Any other type queues the update request, whose result returns as the
				// sticky pass.
				if (editType == 0) {
					loadingDialog.dismiss();
					DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.userinfo_edit_error));
					return;
				}

				// 保存数据
				EventMessage event = UserApi.setUserTagByName(inputValue, editType);
				message.getDispatcher().enqueue(event);
				message.getDispatcher().sendToHandler();

			} else {
				// In the sticky pass the toast closes first. A false result then shows the
				// returned text, and a true result sends notifications and closes the screen.
				loadingDialog.dismiss();

				if (message.getFirst() != null) {
					// 是否操作状态（true/false）
					if (message.getFirst().equals(false)) {
						// false，提示相关错误内容
						DialogHelper.showTip(getBaseActivity(), message.getSecond().toString());
					} else if (message.getFirst().equals(true)) {
						// true，通知资料已更新
						Intent intent = new Intent();
						// Each type puts a different value on the intent posted to 184, and type 1
						// also posts two other notifications first.
						switch (editType) {
						case 1:// 个性签名
							intent.putExtra("nofince", 170);
							EventBus.getDefault().postTo(189, intent);
							
							intent = new Intent();
							intent.putExtra("nofince", 172);
							EventBus.getDefault().postTo(172, intent);

							intent.putExtra("nofince", 171);
							break;
						case 2:// 兴趣
							intent.putExtra("nofince", 175);
							break;
						case 3:// 简介
							intent.putExtra("nofince", 176);
							break;
						}
						
						EventBus.getDefault().postTo(184, intent);

						DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
						// 关闭页面
						getBaseActivity().finish();
					}
				}
			}
		}
	};

	ToastBuilder loadingDialog;

	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new ToastBuilder(getBaseActivity(), false);
			loadingDialog.setIconType(DialogsIco.LoadIng);
			loadingDialog.setText3(getResources2().getString(R.string.talk_loading));			
		}

		loadingDialog.show();
	}

	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		// Back is always consumed here, and handleBack chooses between closing the screen and
		// switching the panel.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			handleBack(false);
			return true;
		}

		return super.onKey(keyCode, event);
	}

	void handleBack(boolean forceClose) {
		// With forceClose or a hidden keyboard, the loading toast is dismissed and the screen
		// closes. Otherwise the keyboard panel is switched and the screen stays open.
		if(forceClose || !keyboardSwitchLayout.isKeyboardVisible()){
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}

			getBaseActivity().finish();
		}else{
			keyBoardSwitchControl.beginSwitch();
		}
	}

	@Override
	public void destroy() {
		// Dismisses any loading toast that is still open before the base cleanup.
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}

		super.destroy();
	}
}
