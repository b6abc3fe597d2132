/*
 * Runs a registration step that collects nickname, avatar, sex, birthday and city. It pre-fills
 * these from the hosting group's registerParam and locks the values that were already supplied.
 * Tapping next validates the form, then submits through an EventDispatcher. The non-sticky pass
 * makes an optional step 1 call, compresses and sends the avatar, then makes the step 2 call and
 * forwards the result. The sticky pass receives that result, saves the session and tells the group
 * that registration finished. The avatar and city pickers report back through onActivityResult
 * with request codes 170 and 181. Both activity getters are overridden to return the register
 * group, so every inherited helper works against that group.
 */
package com.torleto.client.ui.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.api.ClientSession;
import com.torleto.client.service.DataLoader;
import com.torleto.client.service.UserApi;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.model.param.OpenAppParamInfo;
import com.torleto.client.model.param.SessionParam;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.tools.DateTimePicker;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.activity.util.CitySelect;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.TipsBubbleLayout;
import com.torleto.client.widget.UserSexChangeGroup;
import com.torleto.client.widget.wheelpick.WheelDatePicker;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.libs.Validator;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

import java.util.ArrayList;

public class RegisterUserInfoPage extends BaseDialogPresenter
{
	@Override
	public BaseActivity getBaseActivity()
	{
		// getRegisterGroup reads super.getBaseActivity(), not this override, which avoids endless
		// recursion.
		return getRegisterGroup();
	}
	
	@Override
	public SuperActivity getActivity()
	{
		return getRegisterGroup();
	}
	
	private EditText nicknameEdit;
	private TextView nextView;
	private RelativeLayout birthdayLayout;
	private TextView birthdayText;
	private WheelDatePicker birthdayPicker;
	private RelativeLayout cityLayout;
	private TextView cityText;
	private CircleImageView userIcon;
	private UserSexChangeGroup sexGroup;
	private ImageSelectSession imageSelectHelper;
	private ArrayList<MediaRequest> selectedImages;
	/**
	 * Stays null until a city is picked; it is then sent back so the picker can reopen at the
	 * previous choice.
	 */
	private ArrayList<String> cityIdPath = null;
	private TipsBubbleLayout tipsBubble; //气泡提示
	
	public UiNewRegisiterGroup getRegisterGroup()
	{
		return (UiNewRegisiterGroup) super.getBaseActivity();
	}
	
	public RegisterUserInfoPage(UiNewRegisiterGroup activity)
	{
		super(activity);
	}
	
	@Override
	public void bindData(Object data)
	{
		inflateLayout(R.layout.view_login_update_userinfo);
		
		bindViews();
		
		initUserInfo();
		
		bindClickListeners();
	}
	
	private void bindViews()
	{
		nicknameEdit = (EditText) findView(R.id.et_nickname);
		nextView = (TextView) findView(R.id.tv_next);
		birthdayLayout = (RelativeLayout) findView(R.id.rl_birthday);
		birthdayText = (TextView) findView(R.id.tv_pick_birthday);
		cityLayout = (RelativeLayout) findView(R.id.rl_city);
		cityText = (TextView) findView(R.id.tv_pick_city);
		userIcon = (CircleImageView) findView(R.id.iv_user_icon);
		sexGroup = (UserSexChangeGroup) findView(R.id.rg_gender);
		sexGroup.setCanCancel(false);
		tipsBubble = (TipsBubbleLayout) findView(R.id.tips_buble);
	}
	
	/**
	 * Accumulates every submitted field. initUserInfo recreates it, so values already shown in the
	 * views and values stored here can come from different sources, for example a pre-filled city
	 * versus a picked one.
	 */
	private OpenAppParamInfo userInfoParam = null;
	
	private void initUserInfo(){
		userInfoParam = new OpenAppParamInfo();
		if (getRegisterGroup().registerParam != null)
		{
			if (!StringUtils.isEmptySafe(getRegisterGroup().registerParam.nickname))
			{
				nicknameEdit.setText(getRegisterGroup().registerParam.nickname);
				// A supplied nickname shorter than 2 characters stays editable, because
				// validateInput rejects it. For example "A" stays editable, while "Al" is locked.
				if(getRegisterGroup().registerParam.nickname.length() <2){
					nicknameEdit.setEnabled(true);
				}else{
					nicknameEdit.setEnabled(false);
				}
			}
			if (!StringUtils.isEmptySafe(getRegisterGroup().registerParam.avatarUrl))
			{
				ImageLoaderUtil.loadWithType((Context) getRegisterGroup(), -1, (ImageView) userIcon, (Object) getRegisterGroup().registerParam.avatarUrl);
				// Storing the supplied URL as the avatar lets the avatar check in validateInput
				// pass without a pick.
				userInfoParam.avatar = getRegisterGroup().registerParam.avatarUrl;
				userIcon.setEnabled(false);
			}
			
			// A supplied sex of 1 or 2 is fixed and the group is disabled; any other value leaves
			// the choice to the user.
			if (getRegisterGroup().registerParam.sex == 1){
				sexGroup.setSexType(1);
				sexGroup.setEnabled(false);
				
			}else if (getRegisterGroup().registerParam.sex == 2){
				sexGroup.setSexType(2);
				sexGroup.setEnabled(false);
				
			}else{
				sexGroup.setEnabled(true);
		
			}
			// Only a positive cityId counts as supplied; cityIdPath stays null in that case.
			if (getRegisterGroup().registerParam.cityId > 0)
			{
				cityText.setText(getRegisterGroup().registerParam.cityName);
				userInfoParam.cityId = getRegisterGroup().registerParam.cityId;
			}
			if (!StringUtils.isEmptySafe(getRegisterGroup().registerParam.birthday))
			{
				birthdayText.setText(getRegisterGroup().registerParam.birthday);
			}
		}
		// groupName and groupDesc of the host group are carried over as phone and password.
		userInfoParam.phone = getRegisterGroup().groupName;
		userInfoParam.password = getRegisterGroup().groupDesc;
		//时间选择器
		birthdayPicker = DateTimePicker.createBirthdayPicker(getRegisterGroup());
		
		//气泡提示
		userIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout()
			{
				// Unregisters immediately so the bubble is positioned once, after the icon has
				// been laid out.
				userIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (tipsBubble.getVisibility() == View.VISIBLE) {return;}
				tipsBubble.setIsLRShow(true);
				tipsBubble.setOtherWH(46);
				tipsBubble.setAnimType(2);
				tipsBubble.setTextSize(12f);
				tipsBubble.setTextColor(R.color.DCPinkColor);
				tipsBubble.setTextContent(UiUtils.getString(R.string.reg_header_tips_bubble_hint));
				tipsBubble.setBgColor(R.color.DCCellTextColor);
				tipsBubble.showAt(userIcon);
			}});
	}
	
	private void bindClickListeners()
	{
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.tv_next:
						
						if (!validateInput())
						{
							break;
						}
						// The loading state is turned off by the submit callback on every exit
						// path it takes.
						setLoading(true);
						submitRegister();
						break;
					case R.id.iv_user_icon:
						// Hides the soft keyboard before each picker opens, so it does not cover
						// the picker.
						UiUtils.hideKeyboardFor((Activity) getRegisterGroup(), (View) nicknameEdit);
						openAvatarPicker();
						break;
					case R.id.rl_city:
						UiUtils.hideKeyboardFor((Activity) getRegisterGroup(), (View) nicknameEdit);
						openCityPicker();
						break;
					case R.id.rl_birthday:
						UiUtils.hideKeyboardFor((Activity) getRegisterGroup(), (View) nicknameEdit);
						if (birthdayPicker != null)
						{
							birthdayPicker.showFor(birthdayText);
						}
						break;
					case R.id.bar_title_action_back:
						// Back returns the group to its first tab instead of closing anything.
						getRegisterGroup().selectTab(0);
						break;
					default:
						break;
				}
			}
		};
		
		findView(R.id.bar_title_action_back).setOnClickListener(listener);
		nextView.setOnClickListener(listener);
		userIcon.setOnClickListener(listener);
		cityLayout.setOnClickListener(listener);
		birthdayLayout.setOnClickListener(listener);
	}
	
	/**
	 * Checks run in a fixed order and the first failure shows its tip and returns false. The order
	 * is: empty, phone number, UiUtils.toBoolean, length under 2, sensitive words, then avatar,
	 * sex, birthday and city.
	 */
	public boolean validateInput()
	{
		
		String str = nicknameEdit.getText().toString().trim();;
		while (str.startsWith("\u00a0"))
		{// 去除字符串前后的空格，下面同理
			str = str.substring(1, str.length()).trim();
		}
		while (str.endsWith("\u00a0"))
		{
			str = str.substring(0, str.length() - 1).trim();
		}
		
		if (StringUtils.isEmptySafe(str))
		{
			DialogHelper.showTipById(getRegisterGroup(), R.string.user_register_input_nick_name_tip);
			nicknameEdit.requestFocus();
			return false;
		}
		else
		{
			if (Validator.isMobilePhone(str))
			{
				DialogHelper.showTipById(getRegisterGroup(), R.string.userinfo_name_is_phone);
				nicknameEdit.requestFocus();
				return false;
			}
			else if (UiUtils.toBoolean(str))
			{
				DialogHelper.showTipById(getRegisterGroup(), R.string.userinfo_name_is_num);
				nicknameEdit.requestFocus();
				return false;
			}else if(str.length() <2){
				DialogHelper.showTipById(getRegisterGroup(), R.string.userinfo_name_greater_than_two);
				nicknameEdit.requestFocus();
				return false;
			}else if(SensitiveWordChecker.containsSensitive(str)) {
				DialogHelper.showTip(getRegisterGroup(),UiUtils.getString(R.string.name_content_sensitive_tips));
				nicknameEdit.requestFocus();
				return false;
			}else
			{
				// Writes the cleaned name back, so submitRegister reads the same value it
				// validated.
				nicknameEdit.setText(str);
				if (StringUtils.isEmptySafe(userInfoParam.avatar))
				{
					DialogHelper.showTipById(getRegisterGroup(), R.string.user_register_input_header_tip);
					return false;
				}
				else if(sexGroup.getSexType() <= 0){
					DialogHelper.showTipById(getRegisterGroup(), R.string.user_register_input_gender_tip);
					return false;
				}else if (birthdayText.getText().toString().trim().isEmpty() || birthdayText.getText().toString().trim().equals(UiUtils.getString(R.string.user_register_input_birthday_tip)))
				{
					DialogHelper.showTipById(getRegisterGroup(), R.string.user_register_input_birthday_tip);
					return false;
				} else if(cityText.getText().toString().trim().isEmpty() || cityText.getText().toString().trim().equals(UiUtils.getString(R.string.user_register_input_city_tip))){
					DialogHelper.showTipById(getRegisterGroup(), R.string.user_register_input_city_tip);
					return false;
				}
				else{
					return true;
				}
			}
		}
		
	}
	
	private void openCityPicker()
	{
		Intent intent = new Intent();
		if (cityIdPath != null)
		{
			intent.putStringArrayListExtra("idPath", cityIdPath);
		}
		// The chosen city returns under request code 181.
		intent.putExtra("path", 2);
		ViewNavigator.getInstance().startClassForResult(CitySelect.class, getRegisterGroup(), intent, 181);
	}
	
	private void openAvatarPicker()
	{
		if (imageSelectHelper == null)
		{
			imageSelectHelper = ImageSelectHelper.obtainSession();
			selectedImages = new ArrayList<>(1);
		}
		else
		{
			// Clears any earlier pick, so the session holds a single selection each time the
			// picker opens.
			if (imageSelectHelper.getSelectedCount() > 0)
			{
				imageSelectHelper.clearSelection();
				selectedImages.clear();
			}
		}
		Intent intent = new Intent(getRegisterGroup(), ImageSelectGridActivity.class);
		intent.putExtra("pick_instance_id", imageSelectHelper.getInstanceId());
		getRegisterGroup().startActivityForResult(intent, 170);
	}
	
	/**
	 * submitRegister sets this to 1. The callback re-checks it between blocking steps and stops,
	 * clearing the loading state, whenever it is not 1.
	 */
	private int submitting = 0;
	private EventCallback submitListener = new EventCallback()
	{
		@Override
		public void onEvent(EventMessage event)
		{
			if (!event.sticky)
			{
				EventMessage msgEvent;
				// The step 1 call is made only while no upload target is held. On failure, message
				// 3 carries the error text to the group's handler.
				if (!userInfoParam.isValid())
				{
					userInfoParam.step = 1;
					msgEvent = UserApi.fetchSignInRecord(userInfoParam);
					// The failure text travels as the second value of the result.
					if (msgEvent.getFirst() != null && msgEvent.getFirst().equals(false))
					{
						getRegisterGroup().messageHandler.sendMessage(getRegisterGroup().messageHandler.obtainMessage(3, msgEvent.getSecond().toString()));
						setLoading(false);
						return ;
					}
				}
				
				if (submitting !=1)
				{
					setLoading(false);
					return ;
				}

				// When hasCoins() is false, the avatar is sent before step 2. If compression fails
				// or does not return 1, the original local path is sent instead.
				if (!userInfoParam.hasCoins())
				{
					userInfoParam.setLocalPath(userInfoParam.avatar);
					userInfoParam.setImageType();
					//上传前先压缩头像
					ImageCompressor c = new ImageCompressor();
					if (c.setSource(userInfoParam.localPath))
					{
						// Limits the compressed avatar to 1600 by 1600.
						c.setMaxSize(1600, 1600);
						if (c.compress() == 1)
						{
							userInfoParam.setCustomPath(c.getOutputPath());
						}
					}
				    msgEvent = DataLoader.sendParamRequest((SessionParam) userInfoParam, (Handler) null);
				    // The compressed copy is deleted after the request, whether or not the request
				    // succeeded.
				    if (userInfoParam.isCustomPathSet())
				    {
				    	c.deleteOutputFile();
				    }
				    
					if (!(Boolean) msgEvent.getFirst())
					{
						setLoading(false);
						return;
					}
				}
				if (submitting !=1)
				{
					setLoading(false);
					return ;
				}
				// Step 2 runs only after step 1 and any upload have gone through.
				userInfoParam.step = 2;
				msgEvent = UserApi.fetchSignInRecord(userInfoParam);
				if (submitting !=1)
				{
					setLoading(false);
					return ;
				}
				
				// Forwards the step 2 result to the dispatcher's handler, where it arrives as the
				// sticky pass.
				event.getDispatcher().enqueue(msgEvent);
				event.getDispatcher().sendToHandler();
			}
			else
			{
				setLoading(false);
				// On success the session is saved before the group is notified; on failure the
				// server message is shown when present.
				if (event.getFirst().equals(true))
				{
					ClientSession.saveSession();
					getRegisterGroup().notifyRegisterFinished();
				}
				else
				{
					if(event.getSecond() != null)
						DialogHelper.showTip(getContext(), event.getSecond().toString());
				}
			}
		}
	};
	
	/**
	 * Makes the delayed permission request happen on the first resume only.
	 */
	boolean statsReported = false;
	
	private void submitRegister()
	{
		// City and avatar are not copied here, because they are already stored when they are
		// picked or pre-filled.
		userInfoParam.nickname = nicknameEdit.getText().toString().trim();
		userInfoParam.sex = sexGroup.getSexType();
		userInfoParam.birthday = birthdayText.getText().toString();
		submitting = 1;
		EventDispatcher dispatcher = new EventDispatcher();
		// The same listener serves both callbacks and tells them apart by event.sticky.
		dispatcher.setCallbacks(submitListener, submitListener);
		dispatcher.dispatchDeferred();
	}
	
	@Override
	public void resume()
	{
		if (!statsReported)
		{
			PermissionManager.from(getRegisterGroup()).withStorage().withCamera().withPhoneState().requestDelayed(1000L);
			statsReported = true;
		}
	}
	
	
	@Override
	public void destroy()
	{
		super.destroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The image picker answers with result code 1004, the city picker with RESULT_OK, and
		// anything else goes to the base class.
		if (resultCode == 1004)
		{
			if (intent != null)
			{
				if (requestCode == 170)
				{
					boolean ret = ImageSelectHelper.handleResult(selectedImages, imageSelectHelper);
					if (ret && selectedImages.size() > 0)
					{
						//检测图片大小
						if (selectedImages.get(0).width < 500 || selectedImages.get(0).height < 500) {
							DialogHelper.showTipById(getContext(), R.string.image_select_err);
							return;
						}
						
						userInfoParam.avatar = selectedImages.get(0).localPath;
						ImageLoaderUtil.loadWithType((Context) getRegisterGroup(), -1, (ImageView) userIcon, (Object) selectedImages.get(0).localPath);
						
					}
				}
			}
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 181:
					if (intent != null)
					{
						long id = intent.getLongExtra("id", 0);
						String city = intent.getStringExtra("city");
						// The id defaults to 0 when absent, so only a named city with a positive
						// id is accepted.
						if (city != null && id > 0)
						{
							userInfoParam.cityId = id;
							cityText.setText(city);
							cityIdPath = intent.getStringArrayListExtra("idPath");
						}
					}
					break;
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
